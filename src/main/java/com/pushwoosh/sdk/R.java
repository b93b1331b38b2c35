package com.pushwoosh.sdk;

public final class R
{

    public static final class id
    {

        public static final int image = 0x7f060047;
    }


    public static final class layout
    {

        public static final int notification = 0x7f030042;
    }

}
