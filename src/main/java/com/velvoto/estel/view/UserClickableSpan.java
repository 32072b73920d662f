/*
 * Styles a span of text in the paint's link color without an underline, and on tap posts a
 * UserClickEvent carrying the span's user to the shared event bus.
 */
package com.velvoto.estel.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velvoto.estel.bus.BusProvider;
import com.velvoto.estel.bus.event.UserClickEvent;
import com.velvoto.estel.model.User;

/**
 * 用户文本点击span
 */
public final class UserClickableSpan extends ClickableSpan {

    private User user;

    public UserClickableSpan(User user) {
        this.user = user;
    }

    @Override
    public final void onClick(View widget) {
        UserClickEvent event = new UserClickEvent(user);
        BusProvider.getBus().post(event);
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
