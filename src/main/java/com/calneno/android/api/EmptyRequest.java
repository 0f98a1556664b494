/*
 * Field-less body that both network requesters serialize with Gson and send.
 */
package com.calneno.android.api;

public class EmptyRequest
{
}
