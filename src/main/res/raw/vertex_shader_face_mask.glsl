uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
attribute vec4 aFaceMaskTextureCoord;
attribute vec4 aLogoTextureCoord;
varying vec2 vTextureCoord;
varying vec2 vFaceMaskTextureCoord;
varying vec2 vLogoTextureCoord;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
    vFaceMaskTextureCoord = vec2(aFaceMaskTextureCoord.x, 1.0 - aFaceMaskTextureCoord.y);
    vLogoTextureCoord = vec2(aLogoTextureCoord.x, 1.0 - aLogoTextureCoord.y);
}
