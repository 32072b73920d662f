#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
varying vec2 vFaceMaskTextureCoord;
varying vec2 vLogoTextureCoord;
uniform samplerExternalOES sTexture;
uniform sampler2D uFaceMaskTexture;
uniform sampler2D uLogoTexture;
void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    vec4 mask = texture2D(uFaceMaskTexture, vFaceMaskTextureCoord);
    vec4 logo = texture2D(uLogoTexture, vLogoTextureCoord);
    color = mix(color, mask, mask.a);
    gl_FragColor = mix(color, logo, logo.a);
}
