/*
 * Reuses FileProvider unchanged under its own class name and adds no behavior.
 */
package com.galvitec.logbit;

import android.support.v4.content.FileProvider;

public class FileURIProvider extends FileProvider {

}
