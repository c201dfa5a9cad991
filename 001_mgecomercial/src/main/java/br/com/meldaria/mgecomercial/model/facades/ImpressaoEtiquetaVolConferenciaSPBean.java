/*
 * Answers two requests for one nuConf, both reading input from a "parametros" element in the
 * request body. imprimir reads nuConf and the print type, plus four order bounds when the type is
 * "R", and hands them to ImpressaoEtiquetaVolConferenciaHelper. It returns the helper's
 * pending-print element when there is one. getSequenciaVolumes runs a two-part query and writes
 * the lowest and highest ORDEM of each part as attributes on the response body. Both open a
 * JapeSession and close it in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ImpressaoEtiquetaVolConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ImpressaoEtiquetaVolConferenciaSPBean implements SessionBean {
	/**
	 * Set by setSessionContext and passed to SPBeanUtils when imprimir fails, so the rollback is
	 * requested on it.
	 */
	private SessionContext context;

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.context = sessionContext;
	}

	/**
	 * For any type other than "R" the four bounds stay null. With "R" each is read from its own
	 * child element; for example, ordiniemb 1 and ordfimemb 3 reach the helper as OrdemIniEmb 1
	 * and OrdemFimEmb 3.
	 */
	public void imprimir(ServiceContext ctx) throws MGEModelException {  
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			Element nuConfEl = parametros.getChild("nuConf");
			BigDecimal nuConf = XMLUtils.getContentAsBigDecimal(nuConfEl);

			Element tipoimpressaoEl = parametros.getChild("tipoimpressao");
			String tipoimpressao = XMLUtils.getContentAsString(tipoimpressaoEl);

			// Seta as sequências padrão como NULL (se opção for imprimir todas)
			BigDecimal ordemIniEmb = null;
			BigDecimal ordemFimEmb = null;
			BigDecimal ordemIniNEmb = null;
			BigDecimal ordemFimNEmb = null;

			if ("R".equals(tipoimpressao)) {
				Element ordemIniEmbEl = parametros.getChild("ordiniemb");
				ordemIniEmb = XMLUtils.getContentAsBigDecimal(ordemIniEmbEl);

				Element ordemFimEmbEl = parametros.getChild("ordfimemb");
				ordemFimEmb = XMLUtils.getContentAsBigDecimal(ordemFimEmbEl);

				Element ordemIniNEmbEl = parametros.getChild("ordininemb");
				ordemIniNEmb = XMLUtils.getContentAsBigDecimal(ordemIniNEmbEl);

				Element ordemFimNEmbEl = parametros.getChild("ordfimnemb");
				ordemFimNEmb = XMLUtils.getContentAsBigDecimal(ordemFimNEmbEl);
			}

			ImpressaoEtiquetaVolConferenciaHelper impEtiqHelper = new ImpressaoEtiquetaVolConferenciaHelper();

			impEtiqHelper.setConf(nuConf);
			impEtiqHelper.setTipoImpressao(tipoimpressao);
			impEtiqHelper.setOrdemIniEmb(ordemIniEmb);
			impEtiqHelper.setOrdemFimEmb(ordemFimEmb);
			impEtiqHelper.setOrdemIniNEmb(ordemIniNEmb);
			impEtiqHelper.setOrdemFimNEmb(ordemFimNEmb);

			// The element is added only after imprimir has run and only when
			// hasImpressoesPendentes reports pending prints; otherwise the response carries no
			// such element.
			impEtiqHelper.imprimir();
			if (impEtiqHelper.hasImpressoesPendentes()) {
				ctx.getBodyElement().addContent(impEtiqHelper.getImpressoesSolicitadasElement());
			}
		} catch (Exception e) {
			// Failures go through SPBeanUtils with the stored context, while getSequenciaVolumes
			// rethrows through MGEModelException.throwMe instead.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The first SELECT covers item rows whose product has EXCLUIRCONF 'N' or null, or whose
	 * IMPRIMEAUTO is 'S'. The second covers products with EXCLUIRCONF 'S' whose IMPRIMEAUTO is 'N'
	 * or null, so no single item row meets both conditions. Each part yields one MIN/MAX pair of
	 * ORDEM.
	 */
	public void getSequenciaVolumes(ServiceContext ctx) throws MGEModelException {  
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

			Element nuConfEl = parametros.getChild("nuConf");
			BigDecimal nuConf = XMLUtils.getContentAsBigDecimal(nuConfEl);

			// SQL para buscar a sequencia de volumes
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql(" nullValue(MIN(VCF.ORDEM), 0) AS MINORDEM, ");
			sql.appendSql(" nullValue(MAX(VCF.ORDEM), 0) AS MAXORDEM ");
			sql.appendSql(" FROM TGFVCF VCF ");
			sql.appendSql(" INNER JOIN TGFIVC IVC ON(IVC.NUCONF = VCF.NUCONF AND IVC.SEQVOL = VCF.SEQVOL) ");
			sql.appendSql(" INNER JOIN TGFPRO PRO ON(PRO.CODPROD = IVC.CODPROD) ");
			sql.appendSql(" WHERE VCF.NUCONF = :NUCONF ");
			sql.appendSql(" AND ((PRO.EXCLUIRCONF = 'N' OR PRO.EXCLUIRCONF IS NULL) ");
			sql.appendSql(" OR IVC.IMPRIMEAUTO = 'S')");

			sql.appendSql(" UNION ALL ");

			sql.appendSql(" SELECT ");
			sql.appendSql(" nullValue(MIN(VCF.ORDEM), 0) AS MINORDEM, ");
			sql.appendSql(" nullValue(MAX(VCF.ORDEM), 0) AS MAXORDEM ");
			sql.appendSql(" FROM TGFVCF VCF ");
			sql.appendSql(" INNER JOIN TGFIVC IVC ON(IVC.NUCONF = VCF.NUCONF AND IVC.SEQVOL = VCF.SEQVOL) ");
			sql.appendSql(" INNER JOIN TGFPRO PRO ON(PRO.CODPROD = IVC.CODPROD) ");
			sql.appendSql(" WHERE VCF.NUCONF = :NUCONF ");
			sql.appendSql(" AND PRO.EXCLUIRCONF = 'S' AND (IVC.IMPRIMEAUTO = 'N' OR IVC.IMPRIMEAUTO IS NULL) ");

			// One named parameter fills :NUCONF in both parts of the UNION ALL.
			sql.setNamedParameter("NUCONF", nuConf);

			ResultSet rs = sql.executeQuery();
			boolean hasResult = rs.next();

			if(!hasResult) {
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "seqInicialEmb", String.valueOf(BigDecimal.ZERO));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "seqFinalEmb", String.valueOf(BigDecimal.ZERO));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "seqInicialNEmb", String.valueOf(BigDecimal.ZERO));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "seqFinalNEmb", String.valueOf(BigDecimal.ZERO));
			}

			// The suffix switches after the first row, so row order decides the names. With rows
			// (1, 4) and (5, 7), the body gets seqInicialEmb 1, seqFinalEmb 4, seqInicialNEmb 5
			// and seqFinalNEmb 7.
			String sufixo = "Emb";
			while(hasResult) {
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "seqInicial" + sufixo, String.valueOf(rs.getBigDecimal("MINORDEM")));
				XMLUtils.addAttributeElement(ctx.getBodyElement(), "seqFinal" + sufixo, String.valueOf(rs.getBigDecimal("MAXORDEM")));

				sufixo = "NEmb";
				hasResult = rs.next();
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Runs on success and failure alike, closing the JDBC session before the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Only the context is held, so these callbacks have nothing to do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}
