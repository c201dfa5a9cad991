package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.SimulacaoFrete;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean whose service methods read an XML request body. Each method opens a JapeSession and
 * closes it in finally, including on failure.
 */
public class CACSPBean implements SessionBean {

	private SessionContext context;
	
	public void salvarAdicionaisEObservacao(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element dadosNota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "dadosnota");
			// The cabecalho and item elements must exist. Only their row may be absent, which
			// skips that part of the save.
			Element cabXmlRow = dadosNota.getChild("cabecalho").getChild("row");
			Element itemXmlRow = dadosNota.getChild("item").getChild("row");
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (cabXmlRow != null) {
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(cabXmlRow, "NUNOTA"));
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				PersistentLocalEntity cabecalhoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();
				@SuppressWarnings("unchecked")
				Collection<CampoVO> campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
						new FinderWrapper("dd.Campo", "this.nomeTabela = 'TGFCAB' AND this.adicional = 'S' AND this.calculado = 'N'"));
				Iterator<CampoVO> ite = campos.iterator();
				while (ite.hasNext()) {
					CampoVO campoVO = ite.next();
					String nomeCampo = campoVO.getNome();
					String strValor = XMLUtils.getContentChildAsString(cabXmlRow, nomeCampo);
					cabecalhoVO.setProperty(nomeCampo, cabDAO.getFieldTypedValue(strValor, nomeCampo));
				}
				// OBSERVACAO is always assigned from the row, absent or not.
				cabecalhoVO.setProperty("OBSERVACAO", XMLUtils.getContentChildAsString(cabXmlRow, "OBSERVACAO"));
				// The header changes reach the entity only through this call.
				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
			if (itemXmlRow != null) {
				BigDecimal nuNota = XMLUtils.getRequiredContentAsBigDecimal(itemXmlRow.getChild("NUNOTA"));
				BigDecimal sequenciaItem = XMLUtils.getRequiredContentAsBigDecimal(itemXmlRow.getChild("SEQUENCIA"));

				// An item is keyed by the pair (NUNOTA, SEQUENCIA). Both must be present in the
				// row.
				PersistentLocalEntity itemNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, sequenciaItem });
				EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
				@SuppressWarnings("unchecked")
				Collection<CampoVO> campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
						new FinderWrapper("dd.Campo", "this.nomeTabela = 'TGFITE' AND this.adicional = 'S' AND this.calculado = 'N'"));
				Iterator<CampoVO> ite = campos.iterator();
				while (ite.hasNext()) {
					CampoVO campoVO = ite.next();
					String nomeCampo = campoVO.getNome();
					String strValor = XMLUtils.getContentChildAsString(itemXmlRow, nomeCampo);
					itemVO.setProperty(nomeCampo, itemDAO.getFieldTypedValue(strValor, nomeCampo));
				}
				itemVO.setProperty("OBSERVACAO", XMLUtils.getContentChildAsString(itemXmlRow, "OBSERVACAO"));
				itemNotaEntity.setValueObject((EntityVO) itemVO);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void salvarFreteExtraNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			Element dadosNota = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "dadosnota");
			Element cabXmlRow = dadosNota.getChild("cabecalho").getChild("row");

			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (cabXmlRow != null) {
				BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(cabXmlRow, "NUNOTA"));

				PersistentLocalEntity cabecalhoEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabecalhoVO = (DynamicVO) cabecalhoEntity.getValueObject();

				// Only notes whose TIPFRETE is exactly "N" may take an extra-note freight. A null
				// TIPFRETE is rejected as well.
				if (!"N".equals(cabecalhoVO.getProperty("TIPFRETE"))) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00211", new MGEModelException(
							I18nServerSideBundle.getString("msgFreteIncluso", CACSPBean.class)));
				}

				FinderWrapper finder = new FinderWrapper("FreteNotaFinanceiro", "NUNOTA = ? ");
				finder.setFinderArguments(new Object[] { nuNota });

				Collection<?> freteMultiplaNota = dwfEntityFacade.findByDynamicFinder(finder);
				// Any FreteNotaFinanceiro row for this note blocks the change, whatever its
				// content.
				if (!freteMultiplaNota.isEmpty()) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00212", new MGEModelException(
							I18nServerSideBundle.getString("msgFreteMultiplasNotas", CACSPBean.class)));
				}

				FinderWrapper finderFinanceiro = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.DESDOBDUPL = 'F'",
						new Object[] { nuNota });
				Collection<PersistentLocalEntity> financeiros = dwfEntityFacade.findByDynamicFinder(finderFinanceiro);

				// Zero or one financial row with DESDOBDUPL 'F' is allowed. A single existing row
				// must not have DHBAIXA set. These checks run before any field is touched, so a
				// rejection leaves the header unchanged.
				if (financeiros.size() > 1) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00213", new MGEModelException(
							I18nServerSideBundle.getString("msgMultiplosFinanceiroExtraNota", CACSPBean.class)));
				} else {
					for (PersistentLocalEntity financeiro : financeiros) {
						DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();
						if (financeiroVO.getProperty("DHBAIXA") != null) {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00214", new MGEModelException(
									I18nServerSideBundle.getString("msgFinanceiroFreteExtraNotaBaixado", CACSPBean.class)));
						}
					}
				}

				// Missing freight amounts are stored as zero. VENCFRETE below has no default and
				// can be stored as null.
				cabecalhoVO.setProperty("VLRFRETE", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(cabXmlRow.getChild("VLRFRETE"))));
				cabecalhoVO.setProperty("BASEICMSFRETE", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(cabXmlRow.getChild("BASEICMSFRETE"))));
				cabecalhoVO.setProperty("VENCFRETE", XMLUtils.getContentAsTimeStamp(cabXmlRow.getChild("VENCFRETE")));
				cabecalhoVO.setProperty("ICMSFRETE", BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(cabXmlRow.getChild("ICMSFRETE"))));

				cabecalhoEntity.setValueObject((EntityVO) cabecalhoVO);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Writes a TABELA_FRETE element listing every freight table returned for the note, with its
	 * transporters and events.
	 */
	public void simularFreteNota(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

			SimulacaoFrete simulacaoFrete = new SimulacaoFrete();
			Collection tabelasFrete = simulacaoFrete.calcularMenoresPrecos(nuNota);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// All three maps are keyed by NUCFR. An entry is created in each map at the same
			// moment, so lookups by a key from mapTabelaFrete always find a list.
			Map<BigDecimal, Element> mapTabelaFrete = new HashMap<BigDecimal, Element>();
			Map<BigDecimal, List<Element>> mapTranspFrete = new HashMap<BigDecimal, List<Element>>();
			Map<BigDecimal, List<Element>> mapEventoFrete = new HashMap<BigDecimal, List<Element>>();

			for (Iterator iteTabFrete = tabelasFrete.iterator(); iteTabFrete.hasNext();) {
				SimulacaoFrete.ValorFrete vf = (SimulacaoFrete.ValorFrete) iteTabFrete.next();

				String obs = vf.getTabelaFrete().getOBSERVACAO();

				// Several ValorFrete entries can share one NUCFR. Only the first builds the table
				// element and its events, so that entry's VLRFRETE and OBSERVACAO win. Later
				// entries only add a transporter.
				if (!mapTabelaFrete.containsKey(vf.getTabelaFrete().getNUCFR())) {
					DynamicVO tabFreteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaCalculoFrete", new Object[] { vf.getTabelaFrete().getNUCFR() });

					Element tabPrecoEnt = new Element("entity");
					XMLUtils.addContentElement(tabPrecoEnt, "NUCFR", StringUtils.getNullAsEmpty(tabFreteVO.asBigDecimal("NUCFR")));
					XMLUtils.addCDATAContentElement(tabPrecoEnt, "DESCRCALCFRET", StringUtils.getNullAsEmpty(tabFreteVO.asString("DESCRCALCFRET")));
					// The OBSERVACAO computed on the calculated table takes precedence over the
					// stored one. It falls back to the stored value only when null.
					XMLUtils.addCDATAContentElement(tabPrecoEnt, "OBSERVACAO", obs != null ? obs : StringUtils.getNullAsEmpty(tabFreteVO.asString("OBSERVACAO")));
					XMLUtils.addContentElement(tabPrecoEnt, "VLRFRETE", StringUtils.getNullAsEmpty(vf.getTabelaFrete().getVALORCALCULADO()));

					mapTabelaFrete.put(vf.getTabelaFrete().getNUCFR(), tabPrecoEnt);

					List<Element> transFreteList = new ArrayList<Element>();
					mapTranspFrete.put(vf.getTabelaFrete().getNUCFR(), transFreteList);
					
					List<Element> eventFreteList = new ArrayList<Element>();
					mapEventoFrete.put(vf.getTabelaFrete().getNUCFR(), eventFreteList);

					Iterator iteEvento = vf.getTabelaFrete().getEventos().iterator();
					while (iteEvento.hasNext()) {
						Element eveFreteEnt = new Element("entity");
						SimulacaoFrete.EventoCalculado eventoFrete = (SimulacaoFrete.EventoCalculado) iteEvento.next();
						XMLUtils.addContentElement(eveFreteEnt, "NUCFR", eventoFrete.NUCFR);
						XMLUtils.addContentElement(eveFreteEnt, "CODEVENTO", eventoFrete.CODEVENTO);
						XMLUtils.addCDATAContentElement(eveFreteEnt, "DESCREVENTO", eventoFrete.DESCREVENTO);
						XMLUtils.addContentElement(eveFreteEnt, "VLRCALCFRETE", eventoFrete.VLRCALCULADO);
						XMLUtils.addContentElement(eveFreteEnt, "VLRMIN", eventoFrete.VLRMIN);
						XMLUtils.addContentElement(eveFreteEnt, "VALOR", eventoFrete.VALOR);
						XMLUtils.addContentElement(eveFreteEnt, "PERCENTUAL", eventoFrete.PERCENTUAL);
						XMLUtils.addContentElement(eveFreteEnt, "DISTANCIA", eventoFrete.DISTANCIA);
						XMLUtils.addContentElement(eveFreteEnt, "TEMPO", eventoFrete.TEMPO);
						XMLUtils.addContentElement(eveFreteEnt, "UNIDTEMPO", eventoFrete.UNIDTEMPO);
						XMLUtils.addCDATAContentElement(eveFreteEnt, "FORMULA", eventoFrete.FORMULA);
						XMLUtils.addContentElement(eveFreteEnt, "M3", eventoFrete.M3);

						mapEventoFrete.get(vf.getTabelaFrete().getNUCFR()).add(eveFreteEnt);
					}
				}
				Element transpEnt = new Element("entity");

				// Each ValorFrete's transporter must exist as a Parceiro. A missing one aborts the
				// whole simulation.
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { vf.getCodTransp() });

				XMLUtils.addContentElement(transpEnt, "NUCFR", vf.getTabelaFrete().getNUCFR().toString());
				XMLUtils.addContentElement(transpEnt, "CODPARC", vf.getCodTransp().toString());
				XMLUtils.addCDATAContentElement(transpEnt, "NOMEPARC", parcVO.asString("NOMEPARC"));
				mapTranspFrete.get(vf.getTabelaFrete().getNUCFR()).add(transpEnt);
			}

			// Tables are output ordered by NUCFR
			mapTabelaFrete = new TreeMap<BigDecimal, Element>(mapTabelaFrete);

			Element elemTabEntities = new Element("entities");

			// Each table element ends as NUCFR, DESCRCALCFRET, OBSERVACAO, VLRFRETE, then
			// TRANSPORTADORA/entities and EVENTO_FRETE/entities. For example, two offers on NUCFR
			// 3 yield one table with two transporters.
			for (Map.Entry<BigDecimal, Element> elemTabela : mapTabelaFrete.entrySet()) {
				
				// Transporters inside each table are ordered by CODPARC ascending, with a missing
				// or empty code treated as zero.
				Collections.sort(mapTranspFrete.get(elemTabela.getKey()), new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						BigDecimal obj1 = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(((Element) o1).getChild("CODPARC")));
						BigDecimal obj2 = BigDecimalUtil.getValueOrZero(XMLUtils.getContentAsBigDecimal(((Element) o2).getChild("CODPARC")));
						return BigDecimalUtil.getValueOrZero(obj1).compareTo(obj2);
					}
				});
				Element elemTranspEntities = new Element("entities");
				for (Element elemTransportadora : mapTranspFrete.get(elemTabela.getKey())) {
					elemTranspEntities.addContent(elemTransportadora);
				}
				Element elTransp = new Element("TRANSPORTADORA");
				elTransp.addContent(elemTranspEntities);
				elemTabela.getValue().addContent(elTransp);
				
			
				Element elemEventoEntities = new Element("entities");
				// Events keep the order getEventos() returned for the first entry of that table.
				for (Element elemEvento : mapEventoFrete.get(elemTabela.getKey())) {
					elemEventoEntities.addContent(elemEvento);
				}
				Element elEve = new Element("EVENTO_FRETE");
				elEve.addContent(elemEventoEntities);
				elemTabela.getValue().addContent(elEve);
				
				elemTabEntities.addContent(elemTabela.getValue());
			}
			Element tabFreteElement = new Element("TABELA_FRETE");
			tabFreteElement.setContent(elemTabEntities);

			serviceCtx.getBodyElement().addContent(tabFreteElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with a configuracoes element holding the company's MODELONFDES and SERIENFDES for
	 * the given CODEMP and TIPMOV.
	 */
	public void sugerirConfiguracoesEmpresa(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "CODEMP");
			String tipMov = XMLUtils.getRequiredAttributeAsString(notaElem, "TIPMOV");
					
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element configuracoes = new Element("configuracoes");
			
			// intValue() truncates, so any CODEMP below 1 in magnitude skips the lookup. The reply
			// then carries an empty configuracoes element.
			if (codEmp.intValue() != 0) {
				DynamicVO empresaVO = null;
				// A missing company becomes an IllegalArgumentException registered as COM_E00215.
				// The outer catch then hands it to MGEModelException.throwMe.
				try{
					empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
				}catch (FinderException e) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00215", new IllegalArgumentException("Empresa não encontrada: " + codEmp));
				}
				
				// Substring test on the literal, not a list lookup. A single-letter TIPMOV of P, V
				// or D passes, and so does any other text found inside "P-V-D". Only passing moves
				// get the two attributes.
				if (("P-V-D").indexOf(tipMov) > -1) {
					// A null column becomes "", so both attributes are always present for a
					// passing TIPMOV.
					configuracoes.setAttribute("MODELONFDES", (empresaVO.asString("MODELONFDES")==null ? "" : empresaVO.asString("MODELONFDES")));
					configuracoes.setAttribute("SERIENFDES", (empresaVO.asString("SERIENFDES")==null ? "" : empresaVO.asString("SERIENFDES")));
				}
			}

			serviceCtx.getBodyElement().addContent(configuracoes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
}
