/*
 * Runs three network lookups off the UI thread as AsyncTasks. Each is built with the result
 * container and a Context and is started with the user's input as its first parameter.
 * doInBackground returns the text to show. onPostExecute then runs on the UI thread, clears the
 * container through ClearView and adds one TextView holding that text. VhostTask scrapes two web
 * pages for host names, DNSTask fetches one lookup page, and WhoisTask queries whois over TCP port
 * 43, following a referral from IANA.
 */
package net.renlelia.iptool;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Workers {

    /**
     * Removes the children without requesting a layout pass; the addView that each caller makes
     * next does request one.
     */
    private static void ClearView(LinearLayout linLayx){
        linLayx.removeAllViewsInLayout();
    }

    /**
     * Lists host names found for the input's address, gathered from two scraped sources one after
     * the other.
     */
    public static class VhostTask extends AsyncTask<String, String, String> {

        /**
         * Both references are stored at construction and used only in onPostExecute, on the UI
         * thread.
         */
        LinearLayout linLay;
        Context ctx;

        VhostTask(LinearLayout linLayx, Context ctxm){
            linLay = linLayx;
            ctx = ctxm;
        }


        /**
         * Resolves the input to an IP address first, so either a host name or a literal IP works.
         * It then searches for that address and collects the cite text of each result.
         */
        private String bing(String domain){
            String html = "";
            String rets = "";
            try {
                // If resolution fails, the exception is caught at the end of this method, leaving
                // rets empty.
                String address = InetAddress.getByName(domain).getHostAddress();
                URL page = new URL("https://www.bing.com/search?q=ip%3A"+address +"&go=Keres\u00e9s&qs=bs&form=QBRE");
                URLConnection connection = page.openConnection();
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder out = new StringBuilder();
                try {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined again with \n, so the DOTALL pattern matches across the
                        // whole page.
                        out.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                html = out.toString();
                // Host names of the result links, without scheme and path, each listed once
                Pattern pCodes = Pattern.compile("<cite>([^<]*)</cite", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher mCodes = pCodes.matcher(html);
                while (mCodes.find()) {
                    String m = mCodes.group(1);
                    m = m.replace("http://", "");
                    m = m.replace("https://", "");
                    m = m.replace("ftp://", "");

                    int slash = m.indexOf("/");
                    if (slash>0){
                        m = m.substring(0,slash);
                    }

                    // Wrapping both sides in newlines matches whole lines only. For example, with
                    // rets "ab.example\n", m "b.example" is not found as "\nb.example\n" in
                    // "\nab.example\n", so it is added.
                    if (("\n"+rets).indexOf("\n"+m+"\n")<0) {
                        rets = rets + m + "\n";
                    }
                }
            } catch (Exception ex) {   }
            if (rets.isEmpty()){
                rets = "No bing results.\n";
            }
            return rets;
        }

        /**
         * Fetches the neighbours page for the input exactly as given, without resolving it, and
         * collects the text of every domain cell; unlike bing, duplicate names are kept.
         */
        private String myipneighbour(String ip)
        {
            String html = "";
            String rets = "";

            try {
                URL page = new URL("http://www.my-ip-neighbors.com/?domain="+ip);
                URLConnection connection = page.openConnection();
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder out = new StringBuilder();
                try {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        out.append(line + "\n");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                html = out.toString();
                // Strong tags are stripped first, so a bolded name still fits the [^<]* capture
                // instead of being cut at its tag.
                html = html.replace("<strong>","");
                html = html.replace("</strong>","");
                Pattern pCodes = Pattern.compile(" class=\"domain\"[^>]*>([^<]*)</td", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                Matcher mCodes = pCodes.matcher(html);
                while (mCodes.find()) {
                    String m = mCodes.group(1);
                    rets = rets + m + "\n";
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The fallback text lets the MIN section show a line even when the fetch or match
            // produced nothing.
            if (rets.isEmpty()){
                rets = "No MIN result.";
            }

            return rets;
        }

        @Override
        protected String doInBackground(String... s) {
            // Only s[0] is read. The output is a Bing section, a blank line, then an MIN section,
            // each holding one name per line.
            String ret = "";

            ret = ret + "Bing: \n";
            ret = ret + bing(s[0]) + "\n\n" ;
            ret = ret + "MIN: \n";
            ret = ret + myipneighbour(s[0]) + "\n";

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            // The placeholder or any earlier result is dropped, and the container shows this one
            // TextView.
            TextView tv = new TextView(ctx);
            tv.setText(result);
            ClearView(linLay);
            linLay.addView(tv);
        }



    }

    public static class DNSTask extends AsyncTask<String, String, String> {

        LinearLayout linLay;
        Context ctx;

        DNSTask(LinearLayout linLayx,Context ctxm){
            linLay = linLayx;
            ctx = ctxm;
        }

        /**
         * Returns the page body with a \n after each line. It returns null on any status other
         * than 200, and an empty string if an exception occurs before the body is assigned. The
         * User-Agent header is set before getResponseCode, because that call sends the request.
         */
        public static String getContenxtWeb(final String urlS) {
            String pagina = "";
            String devuelve = "";
            try {
                final URL url = new URL(urlS);
                final HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
                conexion.setRequestProperty("User-Agent",
                        "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
                if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    final BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conexion.getInputStream()));
                    try {
                        String linea = reader.readLine();
                        while (linea != null) {
                            pagina = pagina + linea + "\n";
                            linea = reader.readLine();
                        }
                    } finally {
                        reader.close();
                        conexion.disconnect();
                    }
                    devuelve = pagina;
                } else {
                    devuelve = null;
                    conexion.disconnect();
                }
            } catch (final Exception e) {

            }
            return devuelve;
        }

        /**
         * Builds the lookup URL from the domain and passes on getContenxtWeb's result, which may
         * be null.
         */
        private String dns(String domain,String dnsserver){
            String response = "";
            try {
                response = getContenxtWeb("https://dns-lookup.example/dig/?dns="+domain);
            }
            catch (final Exception e) {

            }
            return response;
        }

        @Override
        protected String doInBackground(String... s) {

            return dns(s[0],"8.8.8.8");
        }

        @Override
        protected void onPostExecute(String result) {
            TextView tv = new TextView(ctx);
            // A null result from a non-200 response is shown as empty text.
            tv.setText(result);
            ClearView(linLay);
            linLay.addView(tv);
        }

    }


    public static class WhoisTask extends AsyncTask<String, String, String> {

        LinearLayout linLay;
        Context ctx;

        WhoisTask(LinearLayout linLayx,Context ctxm){
            linLay = linLayx;
            ctx = ctxm;
        }

        /**
         * Sends the query line to port 43 of the given server and reads until the server closes
         * the connection. On failure it returns a message naming the exception type instead of a
         * reply.
         */
        private String whois(String domain,String whoisserver){
            String response = "";

            Socket socket = null;
            try {
                socket = new Socket(whoisserver, 43);
                // With a 15-second read timeout, a silent server ends in a SocketTimeoutException,
                // caught as IOException, instead of blocking the task indefinitely.
                socket.setSoTimeout(15000);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream(10 * 1024);
                byte buffer[] = new byte[10 * 1024];
                InputStream inputStream = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                PrintStream printStream = new PrintStream(out);
                // println ends the query with the platform line separator, which ends the request
                // line.
                printStream.println(domain);
                printStream.flush();

                int b;
                do {
                    b = inputStream.read(buffer);
                    if (b == -1) break;
                    outputStream.write(buffer, 0, b);
                    // After each chunk, all bytes received so far are decoded again, so response
                    // always holds the full reply text to that point.
                    response = outputStream.toString("ISO-8859-2");
                } while (true);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                response = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                response = "IOException: " + e.toString();
            } finally {
                // The socket is closed on every path; it is still null only when the constructor
                // itself failed.
                if (null != socket) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return response;
        }

        @Override
        protected String doInBackground(String... s) {
            String response;
            // The first query always goes to IANA, whose reply may name a more specific server.
            response = whois(s[0],"whois.iana.org");
            // Follow the referral from IANA to the responsible whois server
            int referAt = response.indexOf("refer: ");
            // A match at index 0 is not followed. For example, a line "refer:
            // whois.example.net\n" is cut from referAt+7 and trimmed to whois.example.net.
            if (referAt>0){
                int lineEnd = response.indexOf("\n",referAt);
                if (lineEnd>0){
                    String referredServer = response.substring(referAt+7,lineEnd).trim();
                    // The referred server's answer comes first, then a blank line and IANA's
                    // answer; with no usable refer line, only IANA's answer is returned.
                    response=whois(s[0],referredServer)+"\n\n"+response;
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            TextView tv = new TextView(ctx);
            tv.setText(result);
            ClearView(linLay);
            linLay.addView(tv);
        }

    }



}
