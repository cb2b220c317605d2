package com.ixnoria.context.internal;

import com.ixnoria.context.api.model.internal.AcxDomain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a JSON array of events to the service in a single request.
 */
final class Uploader
{
	/**
	 * Log tag of this uploader.
	 */
	final static String logTag = Uploader.class.getSimpleName();

	/**
	 * Uploads a JSONArray of events, together with device and app info, to
	 * the service.
	 *
	 * @param uri
	 *            destination path, relative to the service URL
	 * @param events
	 *            the events to upload
	 * @return true if the response was successful, otherwise false.
	 */
	public static boolean upload(final String uri, final JSONArray events)
	{
		final JSONObject dataObject = new JSONObject();
		try
		{
			final ConnectionManager connectionManager = ConnectionManager.getInstance();
			connectionManager.putDeviceInfo(dataObject);
			connectionManager.putAppInfo(dataObject);

			// Each event's "content" object gets the temporary ID, and one is created if absent.
			// The caller's array is modified in place.
			if (ConnectionManager.getInstance().needsTempDeviceId())
			{
				final String id = connectionManager.getTempDeviceId();
				Logger2.w(logTag, "[event] add temporary device ID : " + id);
				for (int i = 0; i < events.length(); ++i)
				{
					// Throws JSONException if an element isn't an object, which aborts the upload
					// and returns false.
					final JSONObject event = events.getJSONObject(i);
					final JSONObject content = event.optJSONObject("content");
					if (content == null)
					{
						final JSONObject newContent = new JSONObject();
						newContent.put("tempDeviceId", id);
						event.put("content", newContent);
					}
					else
					{
						content.put("tempDeviceId", id);
					}
				}
			}
			else
			{
				Logger2.w(logTag, "[event] does not need temporary device ID.");
			}

			dataObject.put("events", events);

			final AcxDomain domain = ConnectionManager.getInstance().getServiceDomain();
			final String baseUrl = domain.getV1Url();

			final HttpClient2 client = HttpClient2.getInstance();
			// The base URL is set on the shared singleton client before building the request.
			client.setBaseUrl(baseUrl);

			// start upload
			Logger2.w(logTag, "[event] body: " + dataObject.toString());
			// Connect and read timeouts are 60000 ms (60 s) each. There is no automatic retry, so
			// a failure simply returns false.
			final HttpRequest2 request = client.newPost(uri) //
					.setBody(dataObject) //
					.setJson() //
					.setConnectTimeout(60000) //
					.setReadTimeout(60000) //
					.setRetryOnFailure(false);

			try
			{
				final HttpResponse2 response = ConnectionManager.getInstance().send(request);

				// Only a successful response yields true. HTTP errors, HttpException and
				// JSONException all return false without throwing.
				if (response.isSuccessful())
				{
					return true;
				}
				else
				{
					final int statusCode = response.getStatusCode();
					Logger2.d(logTag, "[event] failure, status code is " + statusCode);
					if (response.isClientError())
					{
						Logger2.d(logTag, "[event] response with client failure.");
					}
					else if (response.isServerError())
					{
						Logger2.d(logTag, "[event] response with server failure.");
					}
					Logger2.d(logTag, "[event] error body : " + response.getBody());
					return false;
				}
			}
			catch (final HttpException e)
			{
				Logger2.w(logTag, "[event] ALHttpException: " + e.getMessage());
				return false;
			}

		}
		catch (final JSONException e)
		{
			Logger2.w(logTag, "[event] JSON exception: " + e.getMessage());
			return false;
		}
	}
}
