/*
 * Keeps one CH34x driver handle in a static field for app-wide use.
 */
package com.valrovo.tempareture;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class MyApp extends Application {
    public static CH34xUARTDriver driver;//ch340的操作句柄
}
