/*
 * Sends a cloud file search and keeps its parsed answer: set the fields, call execute, then read
 * getResponse, which stays null until a call succeeds. execute posts the four fields as a UTF-8
 * form to SERVER + "search", binds the JSON body into Response and only then stores it, so a
 * failed call leaves the previous answer in place.
 */
package com.lorverio.cloudsearch.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * One cloud file search: set the keyword and the page, execute, then read the response's files.
 * The search is a POST of the form q, pn (page from 0), ps (page size), isadult; the answer is
 * {"model":[files]}. Anything but a 200 answer throws.
 */
public class MSNCommand
{
    public static final String SERVER = "http://search.sync.example/v1/";

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Response
    {
        /**
         * Null when the answer has no model key; check it before iterating.
         */
        private List<MobileFile> model;

        public List<MobileFile> getModel()
        {
            return model;
        }

        public void setModel(List<MobileFile> model)
        {
            this.model = model;
        }
    }

    private String keyword;

    private int pageNumber;

    private int pageSize = 20;

    private boolean allowAdult;

    private Response response;

    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public void setAllowAdult(boolean allowAdult)
    {
        this.allowAdult = allowAdult;
    }

    public Response getResponse()
    {
        return response;
    }

    public void execute() throws IOException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("q", keyword));
        params.add(new BasicNameValuePair("pn", "" + pageNumber));
        params.add(new BasicNameValuePair("ps", "" + pageSize));
        // String concatenation sends the int and the boolean as decimal text and as "true" or
        // "false". For example, page 2 of 20 without adult gives pn=2, ps=20, isadult=false.
        params.add(new BasicNameValuePair("isadult", "" + allowAdult));
        HttpPost post = new HttpPost(SERVER + "search");
        post.setHeader("User-Agent", Session.getUserAgent());
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpClient httpclient = new DefaultHttpClient();
        try
        {
            HttpResponse rsp = httpclient.execute(post);
            if (rsp.getStatusLine().getStatusCode() != 200)
            {
                // Drains the error body before throwing so the connection is released.
                rsp.getEntity().consumeContent();
                throw new IOException("cloud search " + rsp.getStatusLine());
            }
            // Unknown keys are ignored both here and by the annotation on Response.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            response = mapper.readValue(rsp.getEntity().getContent(), Response.class);
        }
        finally
        {
            // Runs on success and on failure. The body is parsed before this point because
            // shutdown closes the stream.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
