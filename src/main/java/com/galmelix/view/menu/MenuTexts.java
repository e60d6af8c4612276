/*
 * Pairs each menu payload constant with its fixed text.
 */
package com.galmelix.view.menu;

/**
 * Texts sent as menu command payloads.
 */
public enum MenuTexts {
    ENHANCING("强化中");

    public final String text;

    MenuTexts(String text) {
        this.text = text;
    }
}
