/*
 * Splits an http or https URL string into scheme, authority, host, port, path, query and fragment,
 * and joins stored parts back into strings. parse cuts the fragment at the first "#", then the
 * query at the first "?", and takes the text before "://" as the scheme; newAddress fills a fresh
 * instance through the setters. toString, schemeAndAuthority and pathAndQuery concatenate the
 * stored parts. relativeTo resolves a relative address against a base by building a joined string
 * and parsing it again, so it returns either an absolute address or throws. The setters do no
 * checking.
 */
package com.sap.xscript.http;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.IntFunction;
import com.sap.xscript.core.NumberParser;
import com.sap.xscript.core.ObjectFunction;
import com.sap.xscript.core.SchemaFormat;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.StringOperator;

public class HttpAddress
{
    /**
     * Defaults describe a relative address with no scheme or host; parse overwrites every field
     * through newAddress.
     */
    private boolean absolute_ = false;
    private String authority_;
    private String fragment_;
    private String host_ = "";
    private String path_;
    private int port_ = 0;
    private String query_;
    private String scheme_ = "";

    public boolean getAbsolute()
    {
        return absolute_;
    }

    public String getAuthority()
    {
        return authority_;
    }

    public String getFragment()
    {
        return fragment_;
    }

    public String getHost()
    {
        return host_;
    }

    public String getPath()
    {
        return path_;
    }

    public int getPort()
    {
        return port_;
    }

    public String getQuery()
    {
        return query_;
    }

    public String getScheme()
    {
        return scheme_;
    }

    /**
     * Looks for "://" anywhere in the string, including any query or fragment text.
     */
    public static boolean isAbsolute(String address)
    {
        return StringFunction.indexOf(address, "://") != -1;
    }

    public static boolean isRelative(String address)
    {
        return !isAbsolute(address);
    }

    /**
     * Requires a scheme: a string without "://" throws HttpException.
     */
    public static HttpAddress parse(String url)
    {
        return parse(url, true);
    }

    /**
     * With absolute false, a string without "://" becomes a relative address whose remaining text
     * is all path, with empty scheme and host, port 0 and null authority.
     */
    public static HttpAddress parse(String url, boolean absolute)
    {
        String u = url;
        String fragment = "";
        int fpos = StringFunction.indexOf(u, "#");

        if (fpos != -1)
        {
            fragment = StringFunction.substring(u, fpos);
            u = StringFunction.substring(u, 0, fpos);
        }

        String query = "";
        int qpos = StringFunction.indexOf(u, "?");

        if (qpos != -1)
        {
            query = StringFunction.substring(u, qpos);
            u = StringFunction.substring(u, 0, qpos);
        }

        // colon holds the index of "://", not of ":", so the scheme is everything before it and
        // the authority starts at colon + 3.
        int colon = StringFunction.indexOf(u, "://");

        HttpAddress address;
        if (colon == -1)
        {
            if (absolute)
            {
                throw HttpException.withMessage("Missing URL scheme.");
            }

            String path = u;
            address = newAddress(path, fragment, "", 0, false, null, query, "");
        }
        else
        {
            String scheme = StringFunction.substring(u, 0, colon);
            // Only http and https are accepted; their ports 80 and 443 apply when the authority
            // names no port.
            int defaultPort;
            if (StringOperator.equal(scheme, "http"))
            {
                defaultPort = 80;
            }
            else if (StringOperator.equal(scheme, "https"))
            {
                defaultPort = 443;
            }
            else
            {
                throw HttpException.withMessage(CharBuffer.join3("Unsupported URL scheme: ", scheme, "."));
            }

            int slash = StringFunction.indexOf(u, "/", colon + 3);
            if (slash == -1)
            {
                slash = u.length();
            }

            String authority = StringFunction.substring(u, colon + 3, slash);
            String pathPart = StringFunction.substring(u, slash);
            String host;
            int port;

            // check for port only if colon appears after last ] in IPv6 address
            colon = StringFunction.lastIndexOf(authority, ":");
            // In "[::1]" the last ":" lies before "]", so "]" is found after it and the whole
            // authority is the host with the default port; "[::1]:8080" splits into host "[::1]"
            // and port 8080.
            if (colon != -1 && StringFunction.indexOf(authority, "]", colon) == -1)
            {
                host = StringFunction.substring(authority, 0, colon);
                String portStr = StringFunction.substring(authority, colon + 1);

                // A non-numeric port becomes 0, which the next check rejects, so "h:x" and "h:0"
                // throw, as does an empty host such as ":80".
                if (NumberParser.isInt(portStr))
                {
                    port = SchemaFormat.toInt(portStr);
                }
                else
                {
                    port = 0;
                }

                if (host.length() == 0 || port == 0)
                {
                    throw HttpException.withMessage(CharBuffer.join2("Invalid authority: ", authority));
                }
            }
            else
            {
                host = authority;
                port = defaultPort;
            }

            // Every absolute address gets a non-empty path, at least "/".
            if (pathPart.length() == 0)
            {
                pathPart = "/";
            }

            // authority keeps the raw text including any port, while host holds only the part
            // before the port.
            address = newAddress(pathPart, fragment, scheme, port, true, authority, query, host);
        }

        return address;
    }

    /**
     * Null path or query count as empty; the fragment is not included.
     */
    public String pathAndQuery()
    {
        return CharBuffer.join2(getPath() == null ? "" : getPath(), getQuery() == null ? "" : getQuery());
    }

    public HttpAddress relativeTo(HttpAddress other)
    {
        HttpAddress address = this;
        if (!getAbsolute())
        {
            String path = getPath();

            if (path != null && StringFunction.startsWith(path, "/"))
            {
                address = parse(CharBuffer.join2(other.schemeAndAuthority(), pathAndQuery()));
            }
            else
            {
                // Otherwise the full text of other, query and fragment included, is the prefix and
                // this address's text is appended to it.
                String prefix = other.toString();
                String suffix = toString();

                if (StringFunction.startsWith(suffix, "../"))
                {
                    prefix = StringFunction.removeSuffix(prefix, "/");

                    while (StringFunction.startsWith(suffix, "../"))
                    {
                        prefix = StringFunction.beforeLast(prefix, "/");
                        suffix = StringFunction.slice(suffix, 3);

                        if (StringFunction.endsWith(prefix, ":/"))
                        {
                            throw HttpException.withMessage(CharBuffer.join2(
                                CharBuffer.join3(
                                    CharBuffer.join2("Cannot apply relative URL '", ObjectFunction.toString(this)), "' to '", ObjectFunction.toString(other)),
                                "'."));
                        }
                    }

                    suffix = CharBuffer.join2("/", suffix);
                }
                else if (!StringFunction.endsWith(prefix, "/"))
                {
                    prefix = CharBuffer.join2(prefix, "/");
                }

                address = parse(CharBuffer.join2(prefix, suffix));
            }
        }

        return address;
    }

    public String schemeAndAuthority()
    {
        return getAbsolute()
            ? (getAuthority() != null
                ? CharBuffer.join3(getScheme(), "://", getAuthority())
                : CharBuffer.join5(getScheme(), "://", getHost(), ":", IntFunction.toString(getPort()))) : "";
    }

    public void setAbsolute(boolean value)
    {
        absolute_ = value;
    }

    public void setAuthority(String value)
    {
        authority_ = value;
    }

    public void setFragment(String value)
    {
        fragment_ = value;
    }

    public void setHost(String value)
    {
        host_ = value;
    }

    public void setPath(String value)
    {
        path_ = value;
    }

    public void setPort(int value)
    {
        port_ = value;
    }

    public void setQuery(String value)
    {
        query_ = value;
    }

    public void setScheme(String value)
    {
        scheme_ = value;
    }

    @Override
    public String toString()
    {
        return CharBuffer.join4(
            schemeAndAuthority(),
            getPath() == null ? "" : getPath(),
            getQuery() == null ? "" : getQuery(),
            getFragment() == null ? "" : getFragment());
    }

    private static HttpAddress newAddress(String path, String fragment, String scheme, int port, boolean absolute, String authority, String query, String host)
    {
        HttpAddress x = new HttpAddress();
        x.setPath(path);
        x.setFragment(fragment);
        x.setScheme(scheme);
        x.setPort(port);
        x.setAbsolute(absolute);
        x.setAuthority(authority);
        x.setQuery(query);
        x.setHost(host);
        return x;
    }
}
