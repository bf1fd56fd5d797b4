/*
 * Outcome reported by Core.loadMe and Core.unLoadMe.
 */
package com.github.dordevik.multiplatform.enums;

public enum Status{
    SUCCESSFUL,
    FAILED;
}
