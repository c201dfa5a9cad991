/*
 * Exposes three service calls that list, register and delete TOP templates on a remote Hub by
 * sending JSON POST requests built with the importacaoTop/ argument. Each call opens a JapeSession
 * and reads the XML request's param child. It takes the app key and secret from getAcesso, sends
 * the request and turns failures into registered SKError codes that are rethrown through
 * MGEModelException.throwMe, closing the session in finally. Register and delete first check the
 * submitted JSON with validarModelo. Listing reads and parses the response and filters its
 * newTemplates array by movement type before setting it as the JSON response.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.hubclient.HubClient;
import br.com.meldaria.hubclient.HubClientRequest;
import br.com.meldaria.hubclient.HubClientResponse;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ModeloTOPSPBean implements SessionBean
{

	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}

	/**
	 * Fetches the template list by posting an empty templates array. When tipmov is given and is
	 * not "-1", it keeps only entries whose type equals it; for example, tipmov "V" keeps
	 * {type:"V"} and drops {type:"C"}. The parsed object, filtered in place, becomes the JSON
	 * response.
	 */
	public void loadRecordsHub(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// Parâmetros
			String tipMov = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(paramsElem, "tipmov"));

			// Buscar as credenciais do servidor de modelos
			Acesso acesso = getAcesso();

			HubClientRequest request = new HubClientRequest("importacaoTop/", "modelos");
			request.setAppKey(acesso.appKey);
			request.setAppSecret(acesso.appSecret);
			request.setContentType(HubClientRequest.ContentType.JSON);
			request.setMethod(HubClientRequest.Methods.POST);
			request.setStringBody("{templates: []}");

			HubClientResponse response = null;

			try
			{
				HubClient client = new HubClient();
				response = client.execute(request);
			}
			catch (Exception e)
			{
				// The connection exception is replaced by COM_E00821 without being chained as the
				// cause.
				throw SKError.registry(TSLevel.ERROR, "COM_E00821",
						new Exception("Não foi possível obter os modelos. Falha de conexão com o Hub."));
			}

			// Any status other than 200 stops here, before the body is read.
			if (response.getResponseCode() != 200)
			{
				throw SKError.registry(TSLevel.ERROR, "COM_E00822",
						new Exception("Não foi possível obter os modelos. ResponseCode: "
								+ response.getResponseCode()));
			}

			StringBuffer responseBody = new StringBuffer();

			try
			{
				InputStream inputStream = null;
				try
				{
					inputStream = response.getInputStream();

					// Chunks are collected as bytes and decoded once at the end, so a multi-byte
					// UTF-8 character split across two 1024-byte reads stays whole.
					byte[] buf = new byte[1024];
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();

					int length;
					// Loops until read returns -1 at end of stream; with a non-empty buffer, read
					// blocks rather than returning 0.
					while ((length = inputStream.read(buf)) > 0)
						bytes.write(buf, 0, length);
					responseBody.append(new String(bytes.toByteArray(), "UTF-8"));
				}
				finally
				{
					// The stream is closed in the inner finally even when reading or decoding
					// fails; the outer catch then wraps that failure as COM_E00823.
					if (null != inputStream)
					{
						inputStream.close();
					}
				}
			}
			catch (Exception e)
			{
				throw SKError.registry(TSLevel.ERROR, "COM_E00823",
						new Exception("Não foi possível ler a respota do Hub. ResponseCode: "
								+ response.getResponseCode(), e));
			}

			JsonObject templates = null;

			try
			{
				templates = JsonUtils.convertStringToJsonObject(responseBody.toString());
			}
			catch (Exception e)
			{
				// The message quotes response.getStringBody(), not the buffered text that failed
				// to parse.
				throw SKError.registry(TSLevel.ERROR, "COM_E00824",
						new Exception("Não foi possível converter a respota do Hub em um Json válido. Resposta: "
								+ response.getStringBody(), e));
			}

			// A null parse result skips filtering, and null is set as the response.
			if (templates != null)
			{
				JsonArray arr = templates.getAsJsonArray("newTemplates");

				// A null, empty or "-1" tipmov leaves the array unfiltered.
				if ((tipMov != null) && (!"-1".equals(tipMov)))
				{
					// Removal goes through the Iterator, so elements are dropped while walking the
					// JsonArray without skipping the one that follows.
					Iterator<JsonElement> ite = arr.iterator();

					while (ite.hasNext())
					{
						JsonElement elemen = ite.next();
						// tipMov is the receiver of equals, so an entry whose type is missing
						// compares as unequal and is removed.
						if (!tipMov.equals(JsonUtils.getString(elemen.getAsJsonObject(), "type")))
							ite.remove();
					}
				}
			}

			ctx.setJsonResponse(templates);
		}
		catch (Exception e)
		{
			// Every exception, including the SKError ones raised above, leaves through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Registers one template: modelo is validated and then wrapped unchanged as the only element
	 * of the templates array. For example, {"type":"V","name":"X"} gives the body {templates:
	 * [{"type":"V","name":"X"}]}. Only the status code is checked; on success the response body is
	 * ignored.
	 */
	public void saveRecordsHub(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element dadosModeloElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String modelo = XMLUtils.getAttributeAsString(dadosModeloElem, "modelo");
			validarModelo(modelo);

			Acesso acesso = getAcesso();

			HubClientRequest request = new HubClientRequest("importacaoTop/", "cadastrar");
			request.setAppKey(acesso.appKey);
			request.setAppSecret(acesso.appSecret);
			request.setContentType(HubClientRequest.ContentType.JSON);
			request.setMethod(HubClientRequest.Methods.POST);
			// The validated text is concatenated as it arrived, so the body carries exactly what
			// the caller sent.
			request.setStringBody("{templates: [" + modelo + "]}");

			HubClientResponse response = null;

			try
			{
				HubClient client = new HubClient();
				response = client.execute(request);
			}
			catch (Exception e)
			{
				throw SKError.registry(TSLevel.ERROR, "COM_E00825",
						new Exception("Não foi possível cadastrar o modelo. Falha de conexão com o Hub."));
			}

			if (response.getResponseCode() != 200)
			{
				throw SKError.registry(TSLevel.ERROR, "COM_E00826",
						new Exception("Não foi possível cadastrar o modelo. ResponseCode: "
								+ response.getResponseCode()));
			}

		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Follows the same flow as saveRecordsHub with the deletar argument, but its error message
	 * also includes the Hub's response body.
	 */
	public void removeRecordsHub(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			Element dadosModeloElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String modelo = XMLUtils.getAttributeAsString(dadosModeloElem, "modelo");
			validarModelo(modelo);

			Acesso acesso = getAcesso();

			HubClientRequest request = new HubClientRequest("importacaoTop/", "deletar");
			request.setAppKey(acesso.appKey);
			request.setAppSecret(acesso.appSecret);
			request.setContentType(HubClientRequest.ContentType.JSON);
			request.setMethod(HubClientRequest.Methods.POST);
			request.setStringBody("{templates: [" + modelo + "]}");

			HubClientResponse response = null;

			try
			{
				HubClient client = new HubClient();
				response = client.execute(request);
			}
			catch (Exception e)
			{
				throw SKError.registry(TSLevel.ERROR, "COM_E00827",
						new Exception("Não foi possível remover o modelo. Falha de conexão com o Hub."));
			}

			// The response code is compared to null first, so a missing code raises COM_E00828
			// instead of failing when it is unboxed.
			if ((response.getResponseCode() == null) || (200 != response.getResponseCode()))
			{
				throw SKError.registry(TSLevel.ERROR, "COM_E00828",
						new Exception("Não foi possível remover o modelo. Response code: ["
								+ response.getResponseCode() + "] " + response.getStringBody()));
			}
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the server credentials as XML from the ModeloTOPConfigServerModelo configuration,
	 * passing BigDecimal.ZERO as the first argument. A missing configuration raises COM_E00829,
	 * and the appKey and appSecret attributes are copied as read.
	 */
	private Acesso getAcesso() throws Exception
	{
		Element result = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.ModeloTOPConfigServerModelo");

		if (result == null)
		{
			throw SKError.registry(TSLevel.ERROR, "COM_E00829",
					new Exception("Os dados para conexão com o servidor de modelos não foram informados"));
		}

		Acesso acesso = new Acesso();
		acesso.appKey = XMLUtils.getAttributeAsString(result, "appKey");
		acesso.appSecret = XMLUtils.getAttributeAsString(result, "appSecret");

		return acesso;
	}

	/**
	 * Rejects modelo unless it parses as a JSON object with a non-empty type and name, and its
	 * type is a key of TipoOperacaoUtils.getTiposMovimento(). Both a parse error and a null parse
	 * result raise COM_E00830. The checks run in the order type, name, known type, so an object
	 * missing both fields reports only the type error.
	 */
	private void validarModelo(String modelo) throws Exception
	{
		JsonObject modeloAsJson = null;

		try
		{
			modeloAsJson = JsonUtils.convertStringToJsonObject(modelo);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "COM_E00830",
					new Exception("O modelo de TOP informado não é um JSON válido."));
		}

		if (modeloAsJson == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00830",
					new Exception("O modelo de TOP informado não é um JSON válido."));

		// Empty values are turned into null by getEmptyAsNull, so they fail the same checks as an
		// absent attribute.
		String type = StringUtils.getEmptyAsNull(JsonUtils.getString(modeloAsJson, "type"));
		String name = StringUtils.getEmptyAsNull(JsonUtils.getString(modeloAsJson, "name"));

		if (type == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00831", new Exception(
					"O modelo de TOP informado não possui Tipo de Movimento. Verifique o atributo 'type'."));

		if (name == null)
			throw SKError.registry(TSLevel.ERROR, "COM_E00832",
					new Exception("O modelo de TOP informado não possui Título. Verifique o atributo 'name'."));

		Map<String, String> tipsMov = TipoOperacaoUtils.getTiposMovimento();

		// The lookup is by map key, so a type that is not among those keys raises COM_E00685.
		if (!tipsMov.containsKey(type))
			throw SKError.registry(TSLevel.ERROR, "COM_E00685", new Exception(
					"O modelo de TOP informado possui um Tipo de Movimento desconhecido. Verifique o atributo 'type'."));
	}

	/**
	 * Holds the two credential strings that getAcesso reads for a single service call.
	 */
	private static class Acesso
	{
		String appKey;
		String appSecret;
	}
}
