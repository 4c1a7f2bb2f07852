package com.cc.ccplayer.game.installer;

public class AppResources {

    public static class StringIds {
        public static final int text_total_size = R.string.text_total_size;
    }
}
