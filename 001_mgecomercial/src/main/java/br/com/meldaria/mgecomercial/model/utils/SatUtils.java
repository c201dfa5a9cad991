/*
 * Sends a command to a fiscal equipment service over HTTP and returns its JSON reply. The command,
 * message data and model go into one JSON object, which is Base64-encoded and then URL-encoded as
 * a single query parameter. The request is a GET to port 9096, on localhost or on the host named
 * by the mge.com.cfe parameter. The lines of the response body are joined and parsed as a JSON
 * object.
 */
package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SatUtils {

	public static JsonObject requestEquipFiscalByHttpWebconnection(String comando, JsonObject dadosMensagem, String modelo) throws Exception {
		JsonObject paramsJson = new JsonObject();
		paramsJson.addProperty("comando", comando);
		paramsJson.add("dadosMensagem", dadosMensagem);
		paramsJson.addProperty("modelo", modelo);

		// Newlines in the Base64 output are removed before URL encoding so that the whole payload
		// stays one query value.
		String param = URLEncoder.encode(Base64Impl.encode(paramsJson.toString().getBytes()).replace("\n", ""), "UTF-8");

		String url;
		String satCompartilhado = MGECoreParameter.getParameterAsString("mge.com.cfe");
		// An empty parameter value means the service runs on the local machine.
		if(satCompartilhado.equals("")){
			url = "http://localhost:9096/.sat?params=" + param;
		}else{
			url = "http://" + satCompartilhado + ":9096/.sat?params=" + param;
		}

		BufferedReader in = null;
		HttpURLConnection httpConnection = null;
		StringBuilder response = new StringBuilder();

		try {
			httpConnection = (HttpURLConnection) new URL(url).openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				// Lines are joined with no separator, which keeps the JSON text valid for the
				// parser.
				response.append(line);
			}
		} catch (ConnectException ce) {
			String erro = "Não foi possivel se conectar com o WebConnection. Verifique se o mesmo está instalado ou utilize o navegador Meldaria.";
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException(erro));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			// The reader is closed and the connection dropped whether or not the request
			// succeeded.
			if (in != null) {
				in.close();
			}

			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

		return new JsonParser().parse(response.toString()).getAsJsonObject();
	}

}
