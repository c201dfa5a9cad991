// Stands in for the platform's com.meldaria.util.Pair: a pair of values.
package com.meldaria.util;

public class Pair {
}
