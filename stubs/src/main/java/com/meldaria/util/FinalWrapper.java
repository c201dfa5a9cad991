// Stands in for the platform's com.meldaria.util.FinalWrapper: a final holder of a value, for inner classes.
package com.meldaria.util;

public class FinalWrapper {
}
