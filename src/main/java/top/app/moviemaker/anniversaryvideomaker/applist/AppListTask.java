/*
 * Fetches a list of strings from a SOAP web service, sending the package name held in
 * AppListConfig as the only parameter. The task can run as an AsyncTask through doInBackground, or
 * be called directly on the caller's thread through requestAppList, which is how AppListFetcher
 * uses it. Both paths run the same request code, and a null result means the call or the reading
 * of the response failed.
 */
package top.app.moviemaker.anniversaryvideomaker.applist;

import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Requests the app list from the server.
 */

class AppListTask extends AsyncTask<Void, Void, String[]> {

    /**
     * This is thread policy for send networking request from main thread
     */
    static StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();

    @Override
    protected String[] doInBackground(Void... params) {
        // Delegates so that the background path and the direct path share one implementation.
        return requestAppList(params);
    }

    protected String[] requestAppList(Void... params) {

        // Lifts StrictMode restrictions on the current thread, so a direct call from the main
        // thread does not throw for network access.
        StrictMode.setThreadPolicy(threadPolicy);
        final String SOAP_ACTION = "ns_applistby_apppackagename/get_app_package_and_appname_listbanner";

        final String METHOD_NAME = "get_app_package_and_appname_listbanner";

        final String NAMESPACE = "ns_applistby_apppackagename";

        final String URL = "http://www.appserver.example/applist/ws_applist.asmx?WSDL";

        final String key_apppackagename="apppackagename";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        PropertyInfo app_packagename = new PropertyInfo();
        {
            app_packagename.setName(key_apppackagename);
            app_packagename.setValue(AppListConfig.appPackageName);
            request.addProperty(app_packagename);
        }
        envelope.setOutputSoapObject(request);
        // Serializes the envelope in the style that ksoap2 uses for .NET (.asmx) services, which
        // matches the endpoint this request is sent to.
        envelope.dotNet = true;

        try {
            // The 5000 ms timeout bounds the wait. An IOException or XML parse error skips to the
            // null return.
            HttpTransportSE transport = new HttpTransportSE(URL, 5000);
            transport.call(SOAP_ACTION, envelope);
            try {
                SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();
                // Each response property becomes one array entry through toString. A response with
                // zero properties yields an empty array, not null, and a response that is not a
                // SoapObject is caught below.
                String result[] = new String[resultsRequestSOAP.getPropertyCount()];
                for (int i = 0; i < resultsRequestSOAP.getPropertyCount(); i++) {
                    result[i] = resultsRequestSOAP.getProperty(i).toString();
                }
                return result;
            } catch (Exception e) {

            }
        } catch (IOException | XmlPullParserException e) {
        }
        // Reached for any transport, XML or response-shape failure, so callers must check for
        // null.
        return null;
    }
}
