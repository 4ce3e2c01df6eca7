package com.dalnedor.android.supportlibrary_cv4;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int endInterceptTouchOffset = 0x7f04017f;
        public static final int startInterceptTouchOffset = 0x7f040376;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] Significant_SIGNificantDrawerLayout = {
            0x7f04017f, 0x7f040376
        };
        public static final int Significant_SIGNificantDrawerLayout_endInterceptTouchOffset = 0;
        public static final int Significant_SIGNificantDrawerLayout_startInterceptTouchOffset = 1;
    }
}
