package com.milatia;

import android.support.v4.content.FileProvider;

/**
 * This class is required to adapt FileProvider
 * This class give users the capability to view a PDF file
 * To allow this FileProvider requires that we extend this
 * modified FileProvider.
 */

public class MonFileProvider extends FileProvider
{
}
