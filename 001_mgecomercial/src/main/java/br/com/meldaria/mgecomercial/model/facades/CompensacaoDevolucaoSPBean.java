/*
 * Offsets a returned financial title, the devolution, against a list of pending titles and reports
 * the outcome in the response body. compensarDevolucao reads the request, then picks one of two
 * paths by the mgecom.compensacao.devolucao.usando.acerto parameter: an acerto path that builds a
 * DadosCompensacao for CompensacaoDevolucaoAcertoHelper, or a direct call to
 * CompensacaoDevolucaoHelper. Both paths feed addCompensacaoToResponse, and failures are rethrown
 * through SPBeanUtils.throwExceptionRollingBack with the stored session context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.CompensacaoDevolucaoAcertoHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.financeiro.util.DadosCompensacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CompensacaoDevolucaoSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	private SessionContext context;

	public void compensarDevolucao(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		    Element compensacao = ctx.getRequestBody().getChild("compensacao");
		    TipoCompensacao tipoCompensacao = (TipoCompensacao)XMLUtils.getContentChildAsEnum(compensacao, "tipoCompensacao", TipoCompensacao.class);
		    // The devolution number is required, while the pending numbers come from any number of
		    // "pendencia" children.
		    BigDecimal nufinDevolucao = XMLUtils.getRequiredContentChildAsBigDecimal(compensacao, "devolucao");
		    Collection<BigDecimal> numerosPendencias = XMLUtils.getChildrenContentAsBigDecimalCollection(compensacao, "pendencia");

		    boolean compensarUsandoAcerto = MGECoreParameter.getParameterAsBoolean("mgecom.compensacao.devolucao.usando.acerto");
		    if (compensarUsandoAcerto) {
			DynamicVO devolucaoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nufinDevolucao);
			// The absolute value of VLRLIQUIDO becomes the settlement amount, so a stored negative
			// value still yields a positive amount.
			BigDecimal totalDevolucao = devolucaoVO.asBigDecimal("VLRLIQUIDO").abs();
			BigDecimal topBaixaReceita = (BigDecimal)MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.receita");
			BigDecimal topBaixaDespesa = (BigDecimal)MGECoreParameter.getParameter("com.compensacao.devolucao.baixa.top.despesa");
			Collection<BigDecimal> numerosDevolucao = new ArrayList<BigDecimal>();
			numerosDevolucao.add(nufinDevolucao);

			DadosCompensacao dadosCompensacao = new DadosCompensacao();
			dadosCompensacao.setDtBaixa(new Timestamp(TimeUtils.getToday()));
			dadosCompensacao.setVlrAcerto(totalDevolucao);
			dadosCompensacao.setTopDesp(topBaixaDespesa);
			dadosCompensacao.setTopRec(topBaixaReceita);
			dadosCompensacao.setUsarDtVencBaixa(false);
			// RECDESP decides which side each title goes on: with RECDESP 1 the devolution is
			// placed among the receivable titles and the pending ones among the payables; with any
			// other value the two lists swap.
			dadosCompensacao.setTitulosDesp(devolucaoVO.asInt("RECDESP") == 1 ? numerosPendencias : numerosDevolucao);
			dadosCompensacao.setTitulosRec(devolucaoVO.asInt("RECDESP") == 1 ? numerosDevolucao : numerosPendencias);
			// Only MANUAL maps to "M"; PROPORCIONAL, or a null type, maps to "P".
			dadosCompensacao.setTipo(tipoCompensacao == TipoCompensacao.MANUAL ? "M" : "P");

			// The property is put into the Jape session before acertar runs, so it is present for
			// all of the helper's work.
			JapeSession.putProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.valueOf(true));

			CompensacaoDevolucaoAcertoHelper helper = new CompensacaoDevolucaoAcertoHelper();
			helper.acertar(dadosCompensacao);
			addCompensacaoToResponse(ctx, helper.getBaixados(), helper.getPendentes(), helper.getBoletosAlterados(), null);
		    } else {
			// This path passes the enum as is and reports titles left unsettled because of a
			// pending release instead of changed boletos.
			CompensacaoDevolucaoHelper helper = CompensacaoDevolucaoHelper.compensarDevolucao(nufinDevolucao, numerosPendencias, tipoCompensacao);
			addCompensacaoToResponse(ctx, helper.getBaixados(), helper.getPendentes(), null, helper.getNaoBaixadosLibPendente());
		    }
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes one element per number in this order: baixado, pendente, boleto, then an avisos
	 * block. baixados and pendentes are iterated directly, so both must be non-null; a null
	 * boletosAlterados skips the boleto elements, and a null or empty warning list adds no avisos
	 * element.
	 */
	private void addCompensacaoToResponse(ServiceContext ctx, List<BigDecimal> baixados, List<BigDecimal> pendentes, List<BigDecimal> boletosAlterados, List<BigDecimal> naoBaixadosLibPendente) throws Exception {
		Element bodyElement = ctx.getBodyElement();
		for (BigDecimal nufinBaixado : baixados) {
		    XMLUtils.addContentElement(bodyElement, "baixado", nufinBaixado);
		}
		for (BigDecimal nufinPendente : pendentes) {
		    XMLUtils.addContentElement(bodyElement, "pendente", nufinPendente);
		}
		if (boletosAlterados != null) {
		    for (BigDecimal nufinBoleto : boletosAlterados) {
			XMLUtils.addContentElement(bodyElement, "boleto", nufinBoleto);
		    }
		}
		if (naoBaixadosLibPendente != null && !naoBaixadosLibPendente.isEmpty()) {
		    Element avisosElem = new Element("avisos");
		    for (BigDecimal nufin : naoBaixadosLibPendente) {
			XMLUtils.addCDATAContentElement(avisosElem, "aviso", new StringBuffer().append("Título Nro Unico ").append(nufin).append(" não baixado por possuir liberação pendente.").toString());
		    }
		    bodyElement.addContent(avisosElem);
		}
	}

	/**
	 * Compensation modes read from the tipoCompensacao child of the request; the acerto path turns
	 * them into the one-letter codes set above.
	 */
	public static enum TipoCompensacao {
		MANUAL, PROPORCIONAL;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
