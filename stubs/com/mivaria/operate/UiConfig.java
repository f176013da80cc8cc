/*
 * Stand-in for China Mobile's one-key sign-in SDK (outside code that no registry serves) under the
 * names the SDK code gives it, with only the members it calls. A sign-in service stand-in: see
 * ConfigProvider for what it answers.
 */
package com.mivaria.operate;

/** The auth page's look; the builder sets what the SDK code styles. */
public class UiConfig {
    public int clauseColor = 0xFF0BBE06;
    public int navColor = 0xFF0086D0;
    public int navTextColor = 0xFFFFFFFF;
    public int navTextSize = 17;
    public int returnButtonWidth = 24;
    public int returnButtonHeight = 24;

    public int getClauseColor() {
        return clauseColor;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    public int getNavTextSize() {
        return navTextSize;
    }

    public int getNavColor() {
        return navColor;
    }

    public int getReturnButtonWidth() {
        return returnButtonWidth;
    }

    public int getReturnButtonHeight() {
        return returnButtonHeight;
    }

    public static class Builder {
        private final UiConfig config = new UiConfig();

        public Builder setNavColor(int color) {
            config.navColor = color;
            return this;
        }

        public Builder setNavText(String text) {
            return this;
        }

        public UiConfig build() {
            return config;
        }
    }
}
