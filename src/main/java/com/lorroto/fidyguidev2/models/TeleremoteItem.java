/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.lorroto.fidyguidev2.models;

public class TeleremoteItem {
}
