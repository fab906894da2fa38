package com.sap.smp.rest;

/**
 * Empty resource class.
 */
public final class R {
}
