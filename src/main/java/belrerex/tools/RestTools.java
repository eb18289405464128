package belrerex.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client and Gson date adapters for the Retrofit API. Dates use Tools.SERVER_DATE_FORMAT in UTC.
 */
public final class RestTools {

	private RestTools() {
	}

	/** The OkHttp client behind Retrofit, with 15 s connect and read timeouts. */
	public static OkHttpClient configureClient() {
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(15, TimeUnit.SECONDS);
		client.setReadTimeout(15, TimeUnit.SECONDS);
		return client;
	}

	/** Reads a server date. */
	public static class DateDeserializer implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			try {
				return Tools.serverDateFormat().parse(json.getAsString());
			} catch (ParseException e) {
				throw new JsonParseException(e);
			}
		}
	}

	/** Writes a server date. */
	public static class DateSerializer implements JsonSerializer<Date> {
		@Override
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Tools.serverDateFormat().format(src));
		}
	}
}
