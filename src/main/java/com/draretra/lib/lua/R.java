package com.draretra.lib.lua;

public final class R {
    private R(){}
    public static final class id{
        private id(){}
        public static int test_lua = 2131296933;
        public static int trans = 2131296976;
    }
    public static final class layout{
        private layout(){}
        public static int activity_main = 2131492896;
    }
}
