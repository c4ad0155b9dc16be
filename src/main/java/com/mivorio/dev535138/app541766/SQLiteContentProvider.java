/*
 * Abstract ContentProvider base that keeps a private per-thread transaction flag.
 */
package com.mivorio.dev535138.app541766;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
