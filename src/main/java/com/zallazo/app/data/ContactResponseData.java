package com.zallazo.app.data;

/**
 * The server's answer to a contact message; only its success is read.
 */
public class ContactResponseData {
}
