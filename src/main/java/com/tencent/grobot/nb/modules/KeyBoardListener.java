package com.tencent.grobot.nb.modules;

/**
 * Hears the soft keyboard show and hide over the page.
 */
public interface KeyBoardListener {
    /**
     * @param showed true when the keyboard came up
     * @param type   0 for a show or hide, 1 when a shown keyboard stopped covering the page
     * @param height the keyboard's height in dp
     */
    void onKeyBoardEvent(boolean showed, int type, int height);
}
