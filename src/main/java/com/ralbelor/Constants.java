package com.ralbelor;

import android.net.Uri;

public class Constants {
    /**
     * Directory that maps a customer id to its server: GET CUSTOMER_ID_URL/&lt;customer id&gt; answers
     * {"url": "&lt;server base URL&gt;"}. Not asked when the customer id is an IPv4:port address.
     */
    public static final Uri CUSTOMER_ID_URL = Uri.parse("https://customers.example/customer");
}
