package uz.metropark2;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int paths = 2131492864;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }
}
