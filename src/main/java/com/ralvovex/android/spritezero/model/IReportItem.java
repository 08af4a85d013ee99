package com.ralvovex.android.spritezero.model;

/**
 * Adds a value of type T to a report entry, read and written through getItemValue and
 * setItemValue.
 */
public interface IReportItem<T> extends IReport
{
    public T getItemValue();

    public void setItemValue(T value);
}
