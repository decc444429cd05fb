// Stand-in for AwesomeValidation's styles; only BASIC (the error set on the field itself) is used.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
