package de.fenlenor.sender;

public final class R {
    public static final class drawable {
        public static final int home_background = 0x7f010000;
        public static final int ic_link = 0x7f010001;
        public static final int ic_status = 0x7f010002;
    }
}
