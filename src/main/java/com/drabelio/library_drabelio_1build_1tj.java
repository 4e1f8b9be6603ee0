package com.drabelio;

/**
 * Loads the native library of the @Protected bio classes (AESEncrypt, RSAEncrypt). A failed load
 * is thrown: those classes can't work without it.
 */
public class library_drabelio_1build_1tj {
    public static final String LIBRARY = "drabelio_build_tj";

    public static void loadLibrary() {
        // A missing library throws UnsatisfiedLinkError. It is not caught here.
        System.loadLibrary(LIBRARY);
    }
}
