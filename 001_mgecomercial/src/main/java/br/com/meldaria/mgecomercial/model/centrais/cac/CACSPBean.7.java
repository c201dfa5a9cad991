package br.com.meldaria.mgecomercial.model.centrais.cac;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CACSPBean implements SessionBean {

	/**
	 * Copies the item's price, discount, tax and quantity attributes from the request element onto
	 * the VO, one property per attribute of the same name.
	 */
	private void calculaValoresItemNotaSetCampos(DynamicVO itemVO, Element itemElem) {
		itemVO.setProperty("QTDNEG", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDNEG"));
		itemVO.setProperty("VLRTOT", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRTOT"));
		itemVO.setProperty("VLRUNIT", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRUNIT"));
		itemVO.setProperty("VLRUNIDPAD", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRUNIDPAD"));
		itemVO.setProperty("QTDUNIDPAD", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDUNIDPAD"));
		itemVO.setProperty("VLRUNITLIQ", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRUNITLIQ"));
		itemVO.setProperty("VLRDESC", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRDESC"));
		itemVO.setProperty("PERCDESC", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESC"));
		itemVO.setProperty("VLRCUS", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRCUS"));
		itemVO.setProperty("PERCDESCBONIF", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCBONIF"));
		itemVO.setProperty("VLRDESCBONIF", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRDESCBONIF"));
		itemVO.setProperty("QTDENTREGUE", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDENTREGUE"));
		itemVO.setProperty("PERCDESCDIGITADO", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCDIGITADO"));
		itemVO.setProperty("PERCDESCTGFDES", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCTGFDES"));
		itemVO.setProperty("VLRDESCDIGITADO", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRDESCDIGITADO"));
		itemVO.setProperty("CODEMP", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODEMP"));
		itemVO.setProperty("CODLOCALORIG", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODLOCALORIG"));
		itemVO.setProperty("PERCDESCBASE", XMLUtils.getAttributeAsBigDecimal(itemElem, "PERCDESCBASE"));
		itemVO.setProperty("PRECOBASE", XMLUtils.getAttributeAsBigDecimal(itemElem, "PRECOBASE"));
		itemVO.setProperty("NUTAB", XMLUtils.getAttributeAsBigDecimal(itemElem, "NUTAB"));
		itemVO.setProperty("NUPROMOCAO", XMLUtils.getAttributeAsBigDecimal(itemElem, "NUPROMOCAO"));
		itemVO.setProperty("VLRVENDAPROMO", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRVENDAPROMO"));
		itemVO.setProperty("CUSTO", XMLUtils.getAttributeAsBigDecimal(itemElem, "CUSTO"));
		itemVO.setProperty("TIPOSEPARACAO", XMLUtils.getAttributeAsString(itemElem, "TIPOSEPARACAO"));
		// AD_PRECO is set only when the VO already has that property, so VOs without the field are
		// left untouched.
		if (itemVO.containsProperty("AD_PRECO")) {
			itemVO.setProperty("AD_PRECO", XMLUtils.getAttributeAsBigDecimal(itemElem, "AD_PRECO"));
		}
		itemVO.setProperty("BASEICMS", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASEICMS"));
		itemVO.setProperty("ALIQICMS", XMLUtils.getAttributeAsBigDecimal(itemElem, "ALIQICMS"));
		itemVO.setProperty("VLRICMS", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRICMS"));
		itemVO.setProperty("BASESUBSTIT", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASESUBSTIT"));
		itemVO.setProperty("VLRSUBST", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRSUBST"));
		itemVO.setProperty("VLRREPRED", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRREPRED"));
		itemVO.setProperty("BASESTUFDEST", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASESTUFDEST"));
		itemVO.setProperty("VLRICMSUFDEST", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRICMSUFDEST"));
		itemVO.setProperty("BASESTANT", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASESTANT"));
		itemVO.setProperty("CODTRIB", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODTRIB"));
		itemVO.setProperty("BASEIPI", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASEIPI"));
		itemVO.setProperty("ALIQIPI", XMLUtils.getAttributeAsBigDecimal(itemElem, "ALIQIPI"));
		itemVO.setProperty("VLRIPI", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRIPI"));
		// The four foreign-currency values use the OrZero variant, unlike the other fields read
		// here.
		itemVO.setProperty("VLRDESCMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRDESCMOE"));
		itemVO.setProperty("VLRUNITMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRUNITMOE"));
		itemVO.setProperty("VLRTOTMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRTOTMOE"));
		itemVO.setProperty("VLRUNITLIQMOE", XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VLRUNITLIQMOE"));
		itemVO.setProperty("BASEISS", XMLUtils.getAttributeAsBigDecimal(itemElem, "BASEISS"));
		itemVO.setProperty("ALIQISS", XMLUtils.getAttributeAsBigDecimal(itemElem, "ALIQISS"));
		itemVO.setProperty("VLRISS", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRISS"));
		itemVO.setProperty("M3", XMLUtils.getAttributeAsBigDecimal(itemElem, "M3"));
		itemVO.setProperty("VLRTOTLIQREF", XMLUtils.getAttributeAsBigDecimal(itemElem, "VLRTOTLIQREF"));
	}

	/**
	 * Service entry point. The request must contain an ITEM child, and the response gets the
	 * element built by the two-argument overload. Any failure is rethrown through
	 * MGEModelException, and the session is closed either way.
	 */
	public void calculaValoresItemNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);
			Element itemElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ITEM");
			serviceCtx.getBodyElement().addContent(calculaValoresItemNota(serviceCtx, itemElem));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the service, raw-material and other-product totals plus the weights for the note
	 * given by the nunota attribute. Currency totals are added only when the note's operation type
	 * calls for them.
	 */
	public void getTotaisItensNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nunota");
			// This base query is shared by the three money totals. Its WHERE ends with the NUNOTA
			// condition, so every clause appended later must start with AND.
			StringBuffer queTotSql = new StringBuffer();
			queTotSql.append(" SELECT");
			// Each item counts net of discount, e.g. VLRTOT 100 and VLRDESC 15 add 85. If either
			// column is NULL, that item's difference is NULL and SUM skips it.
			queTotSql.append("\tSUM(ITE.VLRTOT - ITE.VLRDESC)");
			queTotSql.append(" FROM ");
			queTotSql.append("\tTGFITE ITE");
			queTotSql.append(" WHERE");
			queTotSql.append("\tITE.NUNOTA = :NUNOTA");
			NativeSql queTotServSql = new NativeSql(jdbc);
			queTotServSql.appendSql(queTotSql.toString());
			// Services are summed without the SEQUENCIA >= 0 filter that the other totals apply.
			queTotServSql.appendSql(" AND ITE.USOPROD = 'S' ");
			queTotServSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTotServ = queTotServSql.executeQuery();
			Element totaisElem = new Element("totais");
			// SUM with no matching rows still returns one row, holding NULL. So "servico",
			// "materiaprima" and "produto" carry whatever that NULL maps to, not zero.
			if (rsQueTotServ.next()) {
				XMLUtils.addAttributeElement(totaisElem, "servico", rsQueTotServ.getBigDecimal(1));
			}
			NativeSql queTotMpSql = new NativeSql(jdbc);
			queTotMpSql.appendSql(queTotSql.toString());
			queTotMpSql.appendSql(" AND ITE.USOPROD IN('D','M') ");
			queTotMpSql.appendSql(" AND ITE.SEQUENCIA >= 0 ");
			queTotMpSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTotMp = queTotMpSql.executeQuery();
			if (rsQueTotMp.next()) {
				XMLUtils.addAttributeElement(totaisElem, "materiaprima", rsQueTotMp.getBigDecimal(1));
			}
			NativeSql queTotOutroProdSql = new NativeSql(jdbc);
			queTotOutroProdSql.appendSql(queTotSql.toString());
			// An item with USOPROD 'M' and no TGFVAR row whose origin is this note and sequence is
			// counted here too, so it appears in both "materiaprima" and "produto". An item with a
			// matching TGFVAR row is left out of this total.
			queTotOutroProdSql.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
			queTotOutroProdSql.appendSql(" AND (ITE.USOPROD <> 'M' ");
			queTotOutroProdSql.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
			queTotOutroProdSql.appendSql(" TGFVAR VAR ");
			queTotOutroProdSql.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
			// All three :NUNOTA occurrences are bound by the single setNamedParameter call.
			queTotOutroProdSql.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
			queTotOutroProdSql.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
			queTotOutroProdSql.appendSql(" AND ITE.SEQUENCIA >= 0 ");
			queTotOutroProdSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueTotOutroProd = queTotOutroProdSql.executeQuery();
			if (rsQueTotOutroProd.next()) {
				XMLUtils.addAttributeElement(totaisElem, "produto", rsQueTotOutroProd.getBigDecimal(1));
			}
			NativeSql quePbOutroProdSql = new NativeSql(jdbc);
			quePbOutroProdSql.appendSql(" SELECT");
			// Weight is the product's per-unit weight times the negotiated quantity, e.g.
			// PESOBRUTO 2.5 and QTDNEG 4 give 10. Items are filtered exactly as for the "produto"
			// total, so keep both filters in step.
			quePbOutroProdSql.appendSql("\tSUM(PRO.PESOBRUTO*ITE.QTDNEG), SUM(PRO.PESOLIQ*ITE.QTDNEG)");
			quePbOutroProdSql.appendSql(" FROM ");
			quePbOutroProdSql.appendSql("\tTGFITE ITE, TGFPRO PRO");
			quePbOutroProdSql.appendSql(" WHERE");
			quePbOutroProdSql.appendSql("\tITE.NUNOTA = :NUNOTA");
			quePbOutroProdSql.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
			quePbOutroProdSql.appendSql(" AND (ITE.USOPROD <> 'M' ");
			quePbOutroProdSql.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
			quePbOutroProdSql.appendSql(" TGFVAR VAR ");
			quePbOutroProdSql.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
			quePbOutroProdSql.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
			quePbOutroProdSql.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
			quePbOutroProdSql.appendSql(" AND PRO.CODPROD = ITE.CODPROD");
			quePbOutroProdSql.appendSql(" AND ITE.SEQUENCIA >= 0 ");
			quePbOutroProdSql.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQuePbOutroProdSql = quePbOutroProdSql.executeQuery();
			if (rsQuePbOutroProdSql.next()) {
				BigDecimal peso_bruto = rsQuePbOutroProdSql.getBigDecimal(1);
				BigDecimal peso_liq = rsQuePbOutroProdSql.getBigDecimal(2);
				// Unlike the money totals, the weights fall back to zero when no item matches.
				if (peso_bruto == null) {
					peso_bruto = BigDecimal.ZERO;
				}
				if (peso_liq == null) {
					peso_liq = BigDecimal.ZERO;
				}

				XMLUtils.addAttributeElement(totaisElem, "pesobruto", peso_bruto);
				XMLUtils.addAttributeElement(totaisElem, "pesoliquido", peso_liq);
			}
			// Totals in foreign currency only when the note's operation type uses currency
			NativeSql queCabTop = null;
			try {
				queCabTop = new NativeSql(jdbc);
				queCabTop.appendSql("SELECT 1 FROM TGFCAB C");
				// Matching DHTIPOPER to DHALTER picks the operation-type version stamped on the
				// note, not just any version with that code.
				queCabTop.appendSql(" INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
				queCabTop.appendSql(" WHERE NUNOTA = :NUNOTA AND T.OPERCOMMOEDA='S'");
				queCabTop.setNamedParameter("NUNOTA", nuNota);
				// Any returned row is enough. The foreign-currency totals are added to the same
				// "totais" element before it is sent.
				if(queCabTop.executeQuery().next()) {
					CACHelper.cancularProdutoServicoMoeda(jdbc,totaisElem,nuNota);
				}
			} finally {
				// Runs even when the currency query or calculation throws.
				NativeSql.releaseResources(queCabTop);
			}
			serviceCtx.getBodyElement().addContent(totaisElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The session and the JDBC wrapper are closed on both success and failure.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
