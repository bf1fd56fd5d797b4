/*
 * Entry points that load or unload against a platform Loader, each returning a Status.
 */
package com.github.dordevik.multiplatform;

import com.github.dordevik.multiplatform.enums.Status;

public interface Core{
    Status loadMe(Loader loader);
    Status unLoadMe(Loader loader);
}
