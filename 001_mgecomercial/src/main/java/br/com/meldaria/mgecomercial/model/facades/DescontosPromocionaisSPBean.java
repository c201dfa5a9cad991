/*
 * Manages promotional discount records of the "Desconto" entity through three request handlers
 * that take XML params. copiarDescontosPromocionais finds discounts that match a source period and
 * optional partner and seller filters, then recreates each one under a destination period, partner
 * and seller. incluirVariosDescontos creates one discount for each partner-product pair listed in
 * the request. buscarControleProduto reads a product's control type and hands off to one of three
 * helpers that build Controle items, which asXMLControle turns into a response list. Each handler
 * opens a JapeSession, works through the DWF entity facade, and closes its JDBC and Jape sessions
 * in finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.DescontoListener;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.Dimensao;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.Grade;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.Variacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class DescontosPromocionaisSPBean implements SessionBean {
	private SessionContext context;
	/**
	 * Key of the session property that incluirVariosDescontos sets to each product's CONTROLE
	 * attribute before that product's discount is created.
	 */
	private static final String DESCONTO_POR_CONTROLE = "mgecom.desconto.promocional.controles";

	/**
	 * Copies the matching discounts. The descontosCopiados attribute, holding the number copied,
	 * is written to the response body only when at least one discount matched, so an empty match
	 * leaves the body unchanged.
	 */
	public void copiarDescontosPromocionais(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Set before any createEntity call in the loop, so the IGNORE flag is in the session
			// for every new discount.
			JapeSession.putProperty(DescontoListener.IGNORE, Boolean.TRUE);

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// Absent dates go through TimeUtils.getTimeOrZero and absent codes through
			// getValueOrZero. An absent code therefore becomes zero, which the filter below treats
			// as no filter.
			Timestamp dataInicialOrigem = TimeUtils.getTimeOrZero(XMLUtils.getAttributeAsTimestamp(param, "dataInicialOrigem"));
			Timestamp dataFinalOrigem = TimeUtils.getTimeOrZero(XMLUtils.getAttributeAsTimestamp(param, "dataFinalOrigem"));
			String grupoParcOrigem = XMLUtils.getAttributeAsString(param, "grupoParcOrigem");
			String grupoVendOrigem = XMLUtils.getAttributeAsString(param, "grupoVendOrigem");
			BigDecimal codParcOrigem = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(param, "codParcOrigem"));
			BigDecimal codVendOrigem = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(param, "codVendOrigem"));

			Timestamp dataInicialDestino = TimeUtils.getTimeOrZero(XMLUtils.getAttributeAsTimestamp(param, "dataInicialDestino"));
			Timestamp dataFinalDestino = TimeUtils.getTimeOrZero(XMLUtils.getAttributeAsTimestamp(param, "dataFinalDestino"));
			String grupoParcDestino = XMLUtils.getAttributeAsString(param, "grupoParcDestino");
			String grupoVendDestino = XMLUtils.getAttributeAsString(param, "grupoVendDestino");
			BigDecimal codParcDestino = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(param, "codParcDestino"));
			BigDecimal codVendDestino = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(param, "codVendDestino"));

			String copiarValorDesconto = XMLUtils.getAttributeAsString(param, "copiarValorDesconto");

			StringBuffer strQuery = new StringBuffer();
			Collection fields = new ArrayList();

			// Placeholders and fields are appended in matching order. For example, codParcOrigem 5
			// with no groups and no seller gives "this.DTINICIAL = ? AND this.DTFINAL = ? AND
			// this.CODPARC = ? " with fields [dataInicialOrigem, dataFinalOrigem, 5].
			strQuery.append("this.DTINICIAL = ? AND this.DTFINAL = ? ");
			fields.add(dataInicialOrigem);
			fields.add(dataFinalOrigem);

			// A zero partner code, the default when the attribute is absent, adds no CODPARC
			// condition. The seller code works the same way, and an empty group string skips its
			// condition.
			if (codParcOrigem.intValue() != 0) {
				strQuery.append("AND this.CODPARC = ? ");
				fields.add(codParcOrigem);
			}

			if (!StringUtils.isEmpty(grupoParcOrigem)) {
				strQuery.append("AND this.GRUPODESCPARC = ? ");
				fields.add(grupoParcOrigem);
			}

			if (codVendOrigem.intValue() != 0) {
				strQuery.append("AND this.CODVEND = ? ");
				fields.add(codVendOrigem);
			}

			if (!StringUtils.isEmpty(grupoVendOrigem)) {
				strQuery.append("AND this.GRUPODESCVEND = ?");
				fields.add(grupoVendOrigem);
			}

			Collection<DynamicVO> descontos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Desconto", strQuery.toString(), fields.toArray()));

			if (!descontos.isEmpty()) {
				// Fixed asterisk string stored as the partner or seller group whenever no
				// destination group is given.
				String todosLabel = "***************";
				for (DynamicVO descontoVO : descontos) {

					DynamicVO novoDescontoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Desconto");
					novoDescontoVO.setProperty("DTINICIAL", dataInicialDestino);
					novoDescontoVO.setProperty("DTFINAL", dataFinalDestino);
					if (!StringUtils.isEmpty(grupoParcDestino)) {
						novoDescontoVO.setProperty("GRUPODESCPARC", grupoParcDestino);
					} else {
						novoDescontoVO.setProperty("GRUPODESCPARC", todosLabel);
					}

					// Partner and seller always come from the destination values, so with no
					// destination code the copy gets zero rather than the source record's code.
					novoDescontoVO.setProperty("CODPARC", codParcDestino);

					// Product, percentage, company, location and promotion fields are copied from
					// the source record unchanged.
					novoDescontoVO.setProperty("GRUPODESCPROD", descontoVO.getProperty("GRUPODESCPROD"));
					novoDescontoVO.setProperty("CODPROD", descontoVO.getProperty("CODPROD"));
					novoDescontoVO.setProperty("PERCENTUAL", descontoVO.getProperty("PERCENTUAL"));
					// Only the exact value "S" copies the discount amount. Any other value, or a
					// missing attribute, stores zero.
					if ("S".equals(copiarValorDesconto)) {
						novoDescontoVO.setProperty("VLRDESC", descontoVO.getProperty("VLRDESC"));
					} else {
						novoDescontoVO.setProperty("VLRDESC", BigDecimal.ZERO);
					}
					novoDescontoVO.setProperty("PERCDESCBONIF", descontoVO.getProperty("PERCDESCBONIF"));
					novoDescontoVO.setProperty("CODEMP", descontoVO.getProperty("CODEMP"));
					novoDescontoVO.setProperty("CODLOCAL", descontoVO.getProperty("CODLOCAL"));
					novoDescontoVO.setProperty("AVISARVCT", descontoVO.getProperty("AVISARVCT"));

					novoDescontoVO.setProperty("DESCRPROMOCAO", descontoVO.getProperty("DESCRPROMOCAO"));
					novoDescontoVO.setProperty("TIPPROMOCAO", descontoVO.getProperty("TIPPROMOCAO"));
					novoDescontoVO.setProperty("TIPGRUPO", descontoVO.getProperty("TIPGRUPO"));
					// A new promotion number is fetched for each copied record through the open
					// jdbc wrapper, so copies never reuse the source's NUPROMOCAO.
					novoDescontoVO.setProperty("NUPROMOCAO", DescontoListener.getProximoNumeroPromocao(jdbc));
					novoDescontoVO.setProperty("USADESCQTD", descontoVO.getProperty("USADESCQTD"));

					novoDescontoVO.setProperty("CODVEND", codVendDestino);

					if (!StringUtils.isEmpty(grupoVendDestino)) {
						novoDescontoVO.setProperty("GRUPODESCVEND", grupoVendDestino);
					} else {
						novoDescontoVO.setProperty("GRUPODESCVEND", todosLabel);
					}
					dwfEntityFacade.createEntity("Desconto", (EntityVO) novoDescontoVO);
				}
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descontosCopiados", descontos.size());
			}

		} catch (Exception e) {
			// Any failure in parsing, searching or creating goes to SPBeanUtils along with the
			// session context. The finally block then closes the JDBC wrapper before the Jape
			// session.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates the cross product of the listed partners and products: each parceiro element is
	 * paired with each produto element. For example, 3 partners and 4 products create 12 discounts
	 * and return qtdDescontos 12. With no partners or no products nothing is created and
	 * qtdDescontos is 0.
	 */
	public void incluirVariosDescontos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			JapeSession.putProperty(DescontoListener.IGNORE, Boolean.TRUE);

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// All three child elements are required. The header supplies the values shared by
			// every discount created below.
			Element cabElem = XMLUtils.getRequiredChild(param, "cabecalho");
			Element parceirosElem = XMLUtils.getRequiredChild(param, "parceiros");
			Element produtosElem = XMLUtils.getRequiredChild(param, "produtos");

			Timestamp dataInicial = TimeUtils.getTimeOrZero(XMLUtils.getAttributeAsTimestamp(cabElem, "DTINICIAL"));
			Timestamp dataFinal = TimeUtils.getTimeOrZero(XMLUtils.getAttributeAsTimestamp(cabElem, "DTFINAL"));
			BigDecimal codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "CODEMP"));
			BigDecimal codLocal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "CODLOCAL"));

			// When the parameter is on, an absent CODTAB leaves codTab null. When it is off, an
			// absent CODTAB becomes zero.
			BigDecimal codTab = null;
			if (MGECoreParameter.getParameterAsBoolean("com.permite.salvar.codtab.vazio.desc.promocao")) {
				if (XMLUtils.getAttributeAsBigDecimal(cabElem, "CODTAB") != null) {
					codTab = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "CODTAB"));
				}
			} else {
				codTab = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(cabElem, "CODTAB"));
			}

			String descrPromocao = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(cabElem, "DESCRPROMOCAO"));

			String todosLabel = "***************";
			int qtdDescontos = 0;
			for (Element parceiroElem : (java.util.List<Element>) parceirosElem.getChildren("parceiro")) {
				for (Element produtoElem : (java.util.List<Element>) produtosElem.getChildren("produto")) {

					DynamicVO novoDescontoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Desconto");

					novoDescontoVO.setProperty("DTINICIAL", dataInicial);
					novoDescontoVO.setProperty("DTFINAL", dataFinal);
					novoDescontoVO.setProperty("GRUPODESCPARC", todosLabel);
					// Per-pair attributes are required, so a missing CODPROD, PERCENTUAL, VLRDESC,
					// VLRVENDA or PERCDESCBONIF fails the whole call. USADESCCTRL and CONTROLE are
					// optional.
					novoDescontoVO.setProperty("CODPARC", XMLUtils.getRequiredAttributeAsBigDecimal(parceiroElem, "CODPARC"));

					novoDescontoVO.setProperty("GRUPODESCPROD", todosLabel);
					novoDescontoVO.setProperty("CODPROD", XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "CODPROD"));
					novoDescontoVO.setProperty("PERCENTUAL", XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "PERCENTUAL"));
					novoDescontoVO.setProperty("VLRDESC", XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "VLRDESC"));
					novoDescontoVO.setProperty("VLRVENDA", XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "VLRVENDA"));
					novoDescontoVO.setProperty("PERCDESCBONIF", XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "PERCDESCBONIF"));
					novoDescontoVO.setProperty("USADESCCTRL", XMLUtils.getAttributeAsString(produtoElem, "USADESCCTRL"));
					novoDescontoVO.setProperty("CODEMP", codEmp);
					novoDescontoVO.setProperty("CODLOCAL", codLocal);
					novoDescontoVO.setProperty("CODTAB", codTab);

					novoDescontoVO.setProperty("DESCRPROMOCAO", descrPromocao);
					novoDescontoVO.setProperty("NUPROMOCAO", DescontoListener.getProximoNumeroPromocao(jdbc));
					novoDescontoVO.setProperty("GRUPODESCVEND", todosLabel);

					// Overwritten for each pair right before createEntity, so while that discount
					// is created the session holds the current product's CONTROLE value, or null.
					JapeSession.putProperty(DESCONTO_POR_CONTROLE, XMLUtils.getAttributeAsString(produtoElem, "CONTROLE"));

					dwfEntityFacade.createEntity("Desconto", (EntityVO) novoDescontoVO);

					qtdDescontos++;
				}
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "qtdDescontos", BigDecimal.valueOf(qtdDescontos));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Appends the selectable control values for codProd to the response body as a lista element.
	 * The product's TIPCONTEST picks the source: G builds grid combinations, L reads stock lots,
	 * and S splits the LISCONTEST text. Any other type, or no product row, yields an empty lista.
	 */
	public void buscarControleProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Criando sessão para a chamada do provider
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(param, "codProd");

			NativeSql slq = new NativeSql(jdbc);
			slq.appendSql(" SELECT TIPCONTEST, LISCONTEST FROM TGFPRO WHERE CODPROD = :CODPROD ");
			slq.setNamedParameter("CODPROD", codProd);

			String tipcontest = "";
			String liscontest = "";

			ResultSet rset = slq.executeQuery();

			if (rset.next()) {
				// A null TIPCONTEST becomes empty so the equals checks below never see null.
				// LISCONTEST may stay null; getControlePorListaProduto handles that case.
				tipcontest = StringUtils.getNullAsEmpty(rset.getString("TIPCONTEST"));
				liscontest = rset.getString("LISCONTEST");
			}

			Collection<Controle> controles = new ArrayList<Controle>();

			if (tipcontest.equals("G")) {
				controles = getControlePorGradeProduto(codProd);
			} else if (tipcontest.equals("L")) {
				controles = getControlePorLoteProduto(codProd);
			} else if (tipcontest.equals("S")) {
				controles = getControlePorListaProduto(liscontest);
			}

			ctx.getBodyElement().addContent(asXMLControle(controles));

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Pairs each variation of the first dimension with each variation of the second, so 2 and 3
	 * variations give 6 Controle items. Data has the form
	 * dim1Abbrev:var1Abbrev/dim2Abbrev:var2Abbrev and the label is name1/name2. Only the first two
	 * dimensions in iteration order are used. A grade with fewer than two makes the array index
	 * throw, and that exception is rethrown through MGEModelException.throwMe.
	 */
	private Collection<Controle> getControlePorGradeProduto(BigDecimal codProd) throws Exception {

		Collection<Controle> listControle = new ArrayList<Controle>();

		try {
			Grade grade = ProdutoRowMetadataProvider.getGradeProduto(codProd);
			Collection<Dimensao> dimensoes = grade.getDimensoes();
			ProdutoRowMetadataProvider.Dimensao dimensao1 = (ProdutoRowMetadataProvider.Dimensao) dimensoes.toArray()[0];
			ProdutoRowMetadataProvider.Dimensao dimensao2 = (ProdutoRowMetadataProvider.Dimensao) dimensoes.toArray()[1];

			Collection<Variacao> variacoes1 = dimensao1.getVariacoes();
			Collection<Variacao> variacoes2 = dimensao2.getVariacoes();

			for (Variacao variacao1 : variacoes1) {
				for (Variacao variacao2 : variacoes2) {
					Controle controle = new Controle();

					controle.setData(variacao1.getAbreviacaoDimensao() + ":" + variacao1.getAbreviacao() + "/" + variacao2.getAbreviacaoDimensao() + ":" + variacao2.getAbreviacao());
					controle.setLabel(variacao1.getNome() + "/" + variacao2.getNome());

					listControle.add(controle);
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return listControle;
	}

	private Collection<Controle> getControlePorListaProduto(String liscontest) throws Exception {

		Collection<Controle> listControle = new ArrayList<Controle>();

		// Splits on runs of CR and LF, so lines A, B, a blank line and C give A, B and C with no
		// empty items. A null or empty list gives one item whose data and label are the empty
		// string, because splitting an empty string returns a single empty element.
		String[] liscontestSplitted = StringUtils.getNullAsEmpty(liscontest).split("[\\r\\n]+");

		for (String item : liscontestSplitted) {
			Controle controle = new Controle();
			controle.setData(item);
			controle.setLabel(item);

			listControle.add(controle);
		}

		return listControle;
	}

	/**
	 * Lists one Controle for each TGFEST row of codProd with positive ESTOQUE and a non-null
	 * CONTROLE. A control that appears in several rows is listed once per row. The method opens
	 * its own JDBC session and closes it in finally, whether or not the query succeeds.
	 */
	private Collection<Controle> getControlePorLoteProduto(BigDecimal codProd) throws Exception {

		Collection<Controle> listControle = new ArrayList<Controle>();
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Criando sessão para a chamada do provider
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql slq = new NativeSql(jdbc);
			slq.appendSql(" SELECT CONTROLE FROM TGFEST WHERE ESTOQUE > 0 AND CONTROLE IS NOT NULL AND CODPROD = :CODPROD ");
			slq.setNamedParameter("CODPROD", codProd);

			ResultSet rset = slq.executeQuery();

			while (rset.next()) {
				Controle controle = new Controle();
				controle.setData(rset.getString("CONTROLE"));
				controle.setLabel(rset.getString("CONTROLE"));

				listControle.add(controle);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return listControle;
	}

	/**
	 * Holds a data/label pair. asXML serializes it as a controle element with data and label child
	 * elements.
	 */
	public static class Controle {
		String data;
		String label;

		Collection<Dimensao> dimensoes = new ArrayList<Dimensao>();

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public Element asXML() {
			Element controleElement = new Element("controle");
			XMLUtils.addContentElement(controleElement, "data", data);
			XMLUtils.addContentElement(controleElement, "label", label);
			return controleElement;
		}

	}

	/**
	 * Wraps the controls in one lista element, in collection order. An empty collection gives an
	 * empty lista.
	 */
	private Element asXMLControle(Collection<Controle> controles) {
		Element listaElement = new Element("lista");
		for (Controle controle : controles) {
			listaElement.addContent(controle.asXML());
		}
		return listaElement;
	}

	/**
	 * Stores the container context that the handlers' error path passes to SPBeanUtils.
	 */
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}
}
