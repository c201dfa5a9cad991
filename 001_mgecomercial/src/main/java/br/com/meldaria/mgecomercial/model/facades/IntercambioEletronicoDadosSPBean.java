/*
 * Serves three request handlers for electronic data interchange layouts. Each reads its input from
 * a required XML child of the request body and writes its answer into the context's body element.
 * The file-generation call turns typed parameter elements into helper parameters, then either
 * reports that the file was e-mailed or stores it in the parent HTTP session under a key the
 * caller supplies. The parameter-listing call groups variable parameters by related layout and
 * leaves out those that are batch-query columns. The query-check call only prepares a wrapped
 * query; any exception from the three is rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class IntercambioEletronicoDadosSPBean extends BaseSPBean implements SessionBean {

	public void gerarArquivoRemessa(ServiceContext ctx) throws MGEModelException {
		try {
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codLayout = XMLUtils.getAttributeAsBigDecimal(element, "layout");
			String chaveSessaoArquivo = XMLUtils.getAttributeAsString(element, "chaveSessaoArquivo");
			String strEmails = XMLUtils.getAttributeAsString(element, "strEmails");

			Element inputParamsElem = element.getChild("parametros");
			// Stays null, not empty, when the request has no "parametros" element, and is handed
			// to the helper as null in that case.
			Collection<IntercambioEletronicoDadosHelper.Parametro> params = null;
			if (inputParamsElem != null) {
				params = new ArrayList();
				Iterator<Element> ite = inputParamsElem.getChildren().iterator();
				while (ite.hasNext()) {
					Element paramElement = ite.next();

					IntercambioEletronicoDadosHelper.Parametro param = new IntercambioEletronicoDadosHelper.Parametro();
					param.setCodigo(XMLUtils.getAttributeAsBigDecimal(paramElement, "codigo"));
					param.setNome(XMLUtils.getAttributeAsString(paramElement, "nome"));
					// The Java type of the value follows the element's "tipo" attribute, as
					// resolved by getTypedValue.
					param.setValor(getTypedValue(paramElement));
					params.add(param);
				}
			}

			IntercambioEletronicoDadosHelper helper = new IntercambioEletronicoDadosHelper();
			IntercambioEletronicoDadosHelper.ArquivoRemessaInfo arquivoRemessaInfo = helper
					.gerarArquivoRemessa(params, codLayout, strEmails);

			if (arquivoRemessaInfo.isEnviadoEmail()) {
				ctx.getBodyElement().setAttribute("mensagem", "Arquivo gerado e enviado por E-mail.");
			} else {
				// When the file was not e-mailed, its name and bytes are kept in the parent
				// session under chaveSessaoArquivo, so a later request can fetch them with that
				// key.
				HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

				session.setAttribute(chaveSessaoArquivo, SessionFile
						.createSessionFile(arquivoRemessaInfo.getNome(), null, arquivoRemessaInfo.getBytes()));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	private Object getTypedValue(Element param) {
		String tipo = XMLUtils.getAttributeAsString(param, "tipo");

		Object paramValue;
		// Matches any substring of "I-F", so both "I" (index 0) and "F" (index 2) read the content
		// as a BigDecimal.
		if ("I-F".indexOf(tipo) > -1) {
			paramValue = XMLUtils.getContentAsBigDecimal(param);
		} else {
			// Only "D" is read as a timestamp; every other type falls through to plain string
			// content.
			if ("D".equals(tipo)) {
				paramValue = XMLUtils.getContentAsTimeStamp(param);
			} else {
				paramValue = XMLUtils.getContentAsString(param);
			}
		}
		return paramValue;
	}

	public void getParametrosVariaveis(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened before any facade or helper work and is closed in the finally
			// block even when a lookup throws.
			hnd = JapeSession.open();

			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codLayout = XMLUtils.getAttributeAsBigDecimal(element, "layout");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			GeracaoEDIHelper helper = new GeracaoEDIHelper();

			Map<BigDecimal, Collection<GeracaoEDIHelper.ParametrosEDI>> parametros = helper.getParametrosVariaveis(codLayout);

			List<String> colunasQuery = helper.getColunasQueryLote(codLayout);

			Element parametrosElem = new Element("parametros");

			// This mask formats each layout code shown in the descriptions built below.
			int[] mascaraRemessa = MGEUtils.getMascaraPorParametro("mge.mascara.formatadoredi");

			for (Map.Entry<BigDecimal, Collection<GeracaoEDIHelper.ParametrosEDI>> entry : parametros.entrySet()) {
				DynamicVO remessaOrigemVO = null;
				BigDecimal codLayoutRelativo = entry.getKey();

				// A key of -1 skips the lookup, which leaves remessaOrigemVO null and gives the
				// layout the fixed batch-filter description.
				if (codLayoutRelativo.intValue() != -1) {
					// The primary key pairs the constant "C" with the related layout code.
					remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa",
							new Object[] { "C", entry.getKey() });
				}

				Element layout = new Element("layout");
				layout.setAttribute("codigo", entry.getKey().toString());

				layout.setAttribute("descricao",
						remessaOrigemVO == null ? "Filtro Geração em Lote"
								: MGEUtils.applyMask(mascaraRemessa, entry.getKey()) + " - "
										+ remessaOrigemVO.asString("TITULO"));

				int pCount = 0;
				for (GeracaoEDIHelper.ParametrosEDI paramEDI : entry.getValue()) {
					Element param = new Element("param");

					String paramDescription = paramEDI.getDescricao();

					// Removes a three-letter type prefix from the description, for example
					// "DATInicio" becomes "Inicio".
					if (paramDescription.startsWith("DAT") || (paramDescription.startsWith("INT"))
							|| (paramDescription.startsWith("NUM"))) {
						paramDescription = paramDescription.substring(3);
					}

					param.setAttribute("nome", paramEDI.getNome());
					param.setAttribute("descricao", paramDescription);
					param.setAttribute("tipo", paramEDI.getTipo());

					// Parameters whose name is a column of the layout's batch query are omitted,
					// and pCount counts only those that are kept.
					if (!colunasQuery.contains(paramEDI.getNome())) {
						layout.addContent(param);
						pCount++;
					}
				}

				// A layout whose parameters were all filtered out is not added to the response.
				if (pCount > 0) {
					parametrosElem.addContent(layout);
				}

			}

			ctx.getBodyElement().addContent(parametrosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void resolverConsulta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			Element consultaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consulta");
			String consulta = XMLUtils.getContentAsString(consultaElem);
			// For empty content nothing is opened and no "OK" is written, so the call returns an
			// empty body.
			if (StringUtils.getEmptyAsNull(consulta) != null) {
				hnd = JapeSession.open();

				Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				jdbcWrapper.setMaxRows(1);

				StringBuffer buf = new StringBuffer();

				// Wraps the query so it is only validated, never returning rows; the statement is
				// prepared and described, never executed
				buf.append("SELECT X_T.* FROM (").append(consulta).append(") X_T WHERE 1 = 2");

				// Placeholders like [NAME] are replaced by NULL so the query can be parsed
				Matcher m = entreColchetesPattern.matcher(buf);
				// Each replacement changes the buffer, so reset restarts the search from the
				// start; for example "A = [COD] AND B = [DT]" becomes "A = NULL AND B = NULL"
				// after two passes.
				while (m.find()) {
					buf.replace(m.start(), m.end(), "NULL");
					m.reset();
				}

				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(buf.toString());
				// Describing the statement makes the database parse it, and a parse error
				// propagates to the catch, so "OK" is written only after this succeeds.
				pstm.getMetaData();

				ctx.getBodyElement().addContent("OK");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed only when it was obtained, because an empty query or an
			// early failure leaves jdbcWrapper null.
			JapeSession.close(hnd);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
}
