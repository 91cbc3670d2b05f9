package com.lordeza.im;

/**
 * Only prints a fixed line; no server or context is started here.
 */
public class App {
    public static void main(String[] args) {
        System.out.println("这是master版本!");
    }
}
