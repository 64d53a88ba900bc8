/*
 * Resolves one host name on whichever thread runs it and stores the address under the object's
 * lock, so another thread can read it; the address stays null until resolution succeeds.
 */
package com.db.android.api.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class HostResolver implements Runnable
{
    private String hostname;
    private InetAddress address;

    public HostResolver(String hostname)
    {
        this.hostname = hostname;
    }

    private synchronized void setAddress(InetAddress address)
    {
        this.address = address;
    }

    public final synchronized InetAddress getAddress()
    {
        return address;
    }

    @Override
    public final void run()
    {
        try
        {
            // A failed lookup leaves the address null.
            setAddress(InetAddress.getByName(hostname));
        }
        catch (UnknownHostException e)
        {

        }
    }
}
