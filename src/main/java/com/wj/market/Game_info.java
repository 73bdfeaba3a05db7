/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.wj.market;

public class Game_info {
}
