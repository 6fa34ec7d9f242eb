package io.github.dravevio.norvivik;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int xposedscope = 2130771968;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837504;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
        public static int ic_launcher_round = 2130903042;
    }
}
