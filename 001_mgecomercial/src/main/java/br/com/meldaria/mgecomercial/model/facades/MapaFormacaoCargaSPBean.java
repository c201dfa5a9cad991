/*
 * Serves a load-formation map screen. From a list of note numbers it builds XML describing map
 * markers for origins, destinations and load orders, with weight and volume totals per
 * destination. It also returns grid rows for the same notes, moves notes to a new load order and
 * sequence, and describes a single load order with its origin. Each public method opens a
 * JapeSession, reads its input from the request body, appends its result element to the response
 * body and closes the session in finally. The inner MarcadorMapa classes turn entity value objects
 * into a name, coordinates and a formatted address, and NotasParceiroPorOrdemCarga accumulates the
 * notes of one destination per company and load order, while per-user XML settings read by
 * getConfig choose which partner and which address are shown.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.OrdemCargaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds no state between calls: each request builds its own maps, and the only field set by the
 * container is sessionContext, which is used to mark the transaction for rollback.
 */
public class MapaFormacaoCargaSPBean implements SessionBean {

	/**
	 * Assigned in setSessionContext and read only by throwsMGEExceptionRollingBack.
	 */
	private SessionContext sessionContext;

	/**
	 * Address-type values stored in MarcadorMapa.tipoEndereco and echoed as TIPOENDERECO; ENTREGA
	 * makes the marker read the partner's delivery address from ComplementoParc, and PADRAO makes
	 * it read the main address of its own record.
	 */
	private static String ENDERECO_TIPO_PADRAO = "PADRAO";
	private static String ENDERECO_TIPO_ENTREGA = "ENTREGA";

	/**
	 * Together with the "T" type and the logged user's id, this forms the primary key of the
	 * per-user ConfiguracaoRecurso record read by getConfig.
	 */
	private static String RESOURCE_ID_FORMACAO_CARGA = "br.com.meldaria.mgecom.cad.formacaocarga";

	public MapaFormacaoCargaSPBean() {
	}

	/**
	 * Builds the map data for the notes listed in the request. Each note with a partner
	 * contributes to one destination marker, one load-order entry and one origin marker, and all
	 * three collections are then written into a result element. Destinations carry note lists per
	 * company and load order, weight and volume totals, and the smallest load sequence.
	 */
	public void buscaInfosMapa(ServiceContext serviceCtx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element nuNotasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nuNotas");
			Collection<BigDecimal> nuNotas = new ArrayList<>();

			// Collects every NUNOTA child of the required nuNotas element into the collection
			// bound to the IN-list of the finder below.
			for (Iterator<Element> ite = nuNotasElem.getChildren("NUNOTA").iterator(); ite.hasNext();) {
				Element nuNotaElement = ite.next();
				nuNotas.add(BigDecimal.valueOf(Double.valueOf(nuNotaElement.getValue())));
			}
			// Loads all note headers whose NUNOTA is in the list with a single dynamic finder.
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]", new Object[] { nuNotas });

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> nuNotasCollection = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			// Keyed by strings so that each partner, contact, origin and load order is created
			// once, however many notes share it: destinos by "codParc" or "codParc_codContato",
			// origens by "E_codEmp" or "P_codParc", and ordensCarga by "codEmp_ordemCarga". The
			// keys are split on "_" again when the XML is written.
			HashMap<String, MarcadorMapaDestino> destinos = new HashMap<>();
			HashMap<String, MarcadorMapaOrigem> origens = new HashMap<>();
			HashMap<String, AtributosOrdemCarga> ordensCarga = new HashMap<>();

			// Without a saved config both settings keep their defaults: the note's own partner is
			// shown and the address type is decided per partner below.
			Element confElem = getConfig(serviceCtx,dwfEntityFacade);
			boolean visualizarParceiroDestinatario = false;
			String tipoEndeParcDest = null;
			if(confElem != null) {
				Element tipoEndElem = confElem.getChild("visualizacaoEndereco");
				visualizarParceiroDestinatario = getVisualizarParceiroDestinatario(confElem);
				tipoEndeParcDest = XMLUtils.getContentAsString(tipoEndElem);
			}

			for (Iterator<DynamicVO> ite = nuNotasCollection.iterator(); ite.hasNext();) {
				DynamicVO notaVO = ite.next();

				DynamicVO parceiroVO = null;
				// The flag switches the destination from the note's partner to its recipient
				// partner (ParceiroDestino).
				if(visualizarParceiroDestinatario) {
					parceiroVO = (DynamicVO) notaVO.asDymamicVO("ParceiroDestino");
				}else {
					parceiroVO = (DynamicVO) notaVO.asDymamicVO("Parceiro");
				}

				// The value object returned here replaces notaVO, and its PESOAENTREGAR,
				// M3AENTREGAR and SEQCARGA are the values that feed the totals below.
				notaVO = OrdemCargaUtils.calculaAtributosItensNota(notaVO);

				BigDecimal codEmp = notaVO.asBigDecimalOrZero("CODEMP");
				// A note without a load order gets code 0, which is later written out as SEM-OC.
				BigDecimal codOrdemCarga = notaVO.asBigDecimalOrZero("ORDEMCARGA");
				BigDecimal codParc = parceiroVO == null ? BigDecimal.ZERO : parceiroVO.asBigDecimalOrZero("CODPARC");

				// When the company's financial record names a CODEMPOC, the note is grouped, and
				// its load order looked up, under that company instead. For example, a note of
				// company 2 whose record has CODEMPOC 1 is keyed under company 1.
				DynamicVO empresaFinanceiroVO = notaVO.asDymamicVO("Empresa.EmpresaFinanceiro");
				if (empresaFinanceiroVO != null && empresaFinanceiroVO.asBigDecimal("CODEMPOC") != null) {
					codEmp = empresaFinanceiroVO.asBigDecimal("CODEMPOC");
				}

				// Notes without a partner add no destination, load order or origin.
				if (!codParc.equals(BigDecimal.ZERO)) {
					boolean usaEndEntregaDoContato = false;
					// The config value "C" forces contact delivery for every partner; any other
					// value, or none, leaves the choice to the partner's ENTREGAENDCONTATO flag.
					if(tipoEndeParcDest != null && "C".equals(tipoEndeParcDest)) {
						usaEndEntregaDoContato = true;
					}else {
						usaEndEntregaDoContato = parceiroVO.asBoolean("ENTREGAENDCONTATO");
					}
					
					MarcadorMapaDestino destino = null;
					if(usaEndEntregaDoContato) {
						DynamicVO contatoVO = (DynamicVO) notaVO.asDymamicVO("Contato");
						// A contact is required in this mode, so a note without one aborts the
						// whole request with COM_E00606.
						if (contatoVO == null) {
							StringBuffer erro =  new StringBuffer("É obrigatório informar o contato para entrega do parceiro ");
							erro.append(parceiroVO.asString("NOMEPARC"));
							erro.append(", na nota nro único (NUNOTA) ");
							erro.append(notaVO.asBigDecimal("NUNOTA").toString());
							erro.append(".");
							throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00606", new Exception(erro.toString()));
						}
						
						// Contact destinations are keyed by partner and contact, so partner 15
						// with contact 2 gives "15_2", and a contact shared by several notes
						// yields one marker.
						String strChaveContato =  new StringBuffer(codParc.toString()).append("_").append(contatoVO.asBigDecimal("CODCONTATO")).toString();
						MarcadorMapaDestino contato = destinos.get(strChaveContato);
			
						if(contato == null) {
							contato = new MarcadorMapaDestino(contatoVO, codParc, parceiroVO.asString("NOMEPARC"));
							destinos.put(strChaveContato, contato);
						}
						destino = contato;
					}else {
						MarcadorMapaDestino parceiro = destinos.get(codParc.toString());
						if (parceiro == null) {
							// Address-type rule: config "E" gives ENTREGA, "R" is rejected with
							// COM_E00605, and any other config value gives PADRAO. With no config,
							// ENTREGA is used only when the partner complement has a non-zero
							// CODENDENTREGA.
							String tipoEndereco = MapaFormacaoCargaSPBean.ENDERECO_TIPO_PADRAO;
							if(tipoEndeParcDest != null) {
								if("E".equals(tipoEndeParcDest)) {
									tipoEndereco = MapaFormacaoCargaSPBean.ENDERECO_TIPO_ENTREGA;
								}else if("R".equals(tipoEndeParcDest)) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00605", new Exception("O sistema não está preparado para gerar a rota utilizando o endereço de recebimento do parceiro. Entre em contato com a Acme Sistemas."));
								}
							}
							if(tipoEndeParcDest == null) {
								DynamicVO complementoParcVO = (DynamicVO) parceiroVO.asDymamicVO("ComplementoParc");
								if (complementoParcVO != null && !complementoParcVO.asBigDecimalOrZero("CODENDENTREGA").equals(BigDecimal.ZERO)) {
									tipoEndereco = MapaFormacaoCargaSPBean.ENDERECO_TIPO_ENTREGA;
								}
							}
							parceiro = new MarcadorMapaDestino(parceiroVO, tipoEndereco);
							destinos.put(codParc.toString(), parceiro);
						}
						destino = parceiro;
					}
					
					// Adds this note's weight, volume and sequence to the destination's bucket for
					// (codEmp, codOrdemCarga), creating the bucket on first use.
					destino.addNotaNaOrdemCarga(codEmp, codOrdemCarga, notaVO);

					// Looked up for every note, even when the load order is already cached,
					// because the origin block below needs this value object.
					DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, codOrdemCarga });

					StringBuffer bufChaveOrdemCarga = new StringBuffer(codEmp.toString()).append("_").append(codOrdemCarga.toString());
					AtributosOrdemCarga ordemCarga = ordensCarga.get(bufChaveOrdemCarga.toString());
					// Only the first note of a load order creates its entry, and only when both
					// the company and order codes are non-zero, so notes without a load order
					// never add an element to the ordensCarga list.
					if (ordemCargaVO != null && ordemCarga == null) {
						if (!BigDecimal.ZERO.equals(codEmp) && !BigDecimal.ZERO.equals(codOrdemCarga)) {
							ordemCarga = new AtributosOrdemCarga(ordemCargaVO.asTimestamp("DTPREVSAIDA"));

							if (!ordemCargaVO.asBigDecimalOrZero("CODPARCORIG").equals(BigDecimal.ZERO)) {
								ordemCarga.setCodParcOrig(ordemCargaVO.asBigDecimal("CODPARCORIG"));
							}

							ordensCarga.put(bufChaveOrdemCarga.toString(), ordemCarga);
						}
					}
		
					// Origin rule: the load order's company ("E") is used unless CODPARCORIG is
					// non-zero, in which case the origin partner ("P") replaces it. The company
					// key is built first and then overwritten when the partner applies.
					if(ordemCargaVO != null) {	
						String tipoOrigem = "E";
						DynamicVO origemVO = (DynamicVO) ordemCargaVO.asDymamicVO("Empresa");
						StringBuffer buffChaveOrigem = new StringBuffer("E_").append(origemVO.asBigDecimalOrZero("CODEMP").toString());
						MarcadorMapaOrigem origem = origens.get(buffChaveOrigem.toString());
						
						if (!ordemCargaVO.asBigDecimalOrZero("CODPARCORIG").equals(BigDecimal.ZERO)) {
							tipoOrigem = "P";
							origemVO = (DynamicVO) ordemCargaVO.asDymamicVO("ParceiroOrigem");
							buffChaveOrigem = new StringBuffer("P_").append(origemVO.asBigDecimalOrZero("CODPARC").toString());
							origem = origens.get(buffChaveOrigem.toString());
						}
						
						// An origin shared by several load orders is created only once.
						if(origem == null) {
							origem = new MarcadorMapaOrigem(origemVO, tipoOrigem);
							origens.put(buffChaveOrigem.toString(), origem);
						}
					}
				}
			}

			// Output shape: result holds origens/origem, ordensCarga/ordemCarga and
			// destinos/destino, and each destino holds empresa elements, which hold ordemCarga
			// elements. Entries come out in HashMap iteration order, which is unspecified.
			Element resultElem = new Element("result");

			Element origensElem = new Element("origens");
			Element ordensCargaElem = new Element("ordensCarga");
			Element destinosElem = new Element("destinos");

			for (Iterator ite = origens.entrySet().iterator(); ite.hasNext();) {
				Element origemElem = new Element("origem");
				Map.Entry<String, MarcadorMapaOrigem> entry = (Map.Entry) ite.next();
				// Splits a key such as "P_34" back into TIPOORIG "P" and CODIGO "34".
				String[] tipoOrigCodOrig = entry.getKey().split("_");
				MarcadorMapaOrigem origem = entry.getValue();
				
				String tipoOrig = tipoOrigCodOrig[0];
				String codOrig = tipoOrigCodOrig[1];
				
				origemElem.setAttribute("CODIGO", codOrig);
				origemElem.setAttribute("TIPOORIG", tipoOrig);
				// Coordinates, address and name are optional attributes, written only when the
				// marker has a value for them.
				if(origem.getLatitude() != null) {
					origemElem.setAttribute("LATITUDE", origem.getLatitude());
				}
				if(origem.getLongitude() != null) {
					origemElem.setAttribute("LONGITUDE", origem.getLongitude());
				}
				if(origem.getEnderecoFormatado() != null) {
					origemElem.setAttribute("ENDERECO", origem.getEnderecoFormatado());
				}
				if(origem.getNome() != null) {
					origemElem.setAttribute("NOME", origem.getNome());
				}

				origensElem.addContent(origemElem);
			}

			for (Iterator ite = ordensCarga.entrySet().iterator(); ite.hasNext();) {
				Element ordemCargaElem = new Element("ordemCarga");
				Map.Entry<String, AtributosOrdemCarga> entry = (Map.Entry) ite.next();
				String chaveCurrOrdemCarga = entry.getKey();
				// A key of "1_50" becomes CODEMP 1 and ORDEMCARGA 50.
				String[] codEmpOrdemCarga = chaveCurrOrdemCarga.split("_");
				AtributosOrdemCarga ordemCarga = entry.getValue();

				ordemCargaElem.setAttribute("CODEMP", codEmpOrdemCarga[0]);
				ordemCargaElem.setAttribute("ORDEMCARGA", codEmpOrdemCarga[1]);
				if (ordemCarga.getCodParcOrig() != null) {
					ordemCargaElem.setAttribute("CODPARCORIG", ordemCarga.getCodParcOrig().toString());
				}
				if (ordemCarga.getDtPrevSaida() != null) {
					ordemCargaElem.setAttribute("DTPREVSAIDA", ordemCarga.getDtPrevSaida());
				}

				ordensCargaElem.addContent(ordemCargaElem);
			}

			for (Iterator ite = destinos.entrySet().iterator(); ite.hasNext();) {
				Element destinoElem = new Element("destino");
				Map.Entry<String, MarcadorMapaDestino> entry = (Map.Entry) ite.next();
				String codDest =  entry.getKey();
				MarcadorMapaDestino destino = entry.getValue();
				// For contact destinations the key is "codParc_codContato", so CODIGO carries the
				// contact code and the partner goes into CODPARC/NOMEPARC. For partner
				// destinations CODIGO is the partner code.
				if("C".equals(destino.getTipoDestino())) {
					codDest =  entry.getKey().split("_")[1];
				}
				
				destinoElem.setAttribute("CODIGO", codDest);
				if(destino.getLatitude() != null) {
					destinoElem.setAttribute("LATITUDE", destino.getLatitude());
				}
				if(destino.getLongitude() != null) {
					destinoElem.setAttribute("LONGITUDE", destino.getLongitude());
				}
				if(destino.getEnderecoFormatado() != null) {
					destinoElem.setAttribute("ENDERECO", destino.getEnderecoFormatado());
				}
				if(destino.getNome() != null) {
					destinoElem.setAttribute("NOME", destino.getNome());
				}
				
				destinoElem.setAttribute("TIPODEST", destino.getTipoDestino());
				if (destino.getTipoDestino().equals("C")) {
					destinoElem.setAttribute("CODPARC", destino.getCodParc().toString());
					destinoElem.setAttribute("NOMEPARC", destino.getNomeParc());
				}
				destinoElem.setAttribute("TIPOENDERECO", destino.getTipoEndereco());

				// Smallest SEQCARGA across all of this destination's load orders; it stays unset
				// when none of the notes had a sequence.
				BigDecimal menorSeqCargaEntreTodasOCs = null;

				Iterator iteEmpresasParceiro = destino.getNotasPorOrdensCarga().entrySet().iterator();
				
				while (iteEmpresasParceiro.hasNext()) {
					Map.Entry<BigDecimal, HashMap<BigDecimal, NotasParceiroPorOrdemCarga>> entryEmpresasParc = (Map.Entry) iteEmpresasParceiro.next();
					
					String currCodEmp = entryEmpresasParc.getKey().toString();
					HashMap<BigDecimal, NotasParceiroPorOrdemCarga> ordensCargaParc = entryEmpresasParc.getValue();
					
					Element empresaElem = new Element("empresa");
					empresaElem.setAttribute("CODEMP", currCodEmp);
					
					Iterator iteOCsParceiro = ordensCargaParc.entrySet().iterator();
					while (iteOCsParceiro.hasNext()) {
						Map.Entry<BigDecimal, NotasParceiroPorOrdemCarga> entryOCsParc = (Map.Entry) iteOCsParceiro.next();
						
						// Order code 0, used for notes without a load order, is sent as SEM-OC,
						// the same marker that confirmaAlteracoesNotas accepts.
						String currCodOrdemCarga = (entryOCsParc.getKey().equals(BigDecimal.ZERO)) ? "SEM-OC" : entryOCsParc.getKey().toString();
						NotasParceiroPorOrdemCarga notasPorOrdemCarga = entryOCsParc.getValue();
						
						Element ordemCargaParcElem = new Element("ordemCarga");
						ordemCargaParcElem.setAttribute("ORDEMCARGA", currCodOrdemCarga);
						ordemCargaParcElem.setAttribute("NUNOTAS", notasPorOrdemCarga.getNotasAsString());
						ordemCargaParcElem.setAttribute("PESOAENTREGAR", notasPorOrdemCarga.getPesoTotalAEntregar().toString());
						ordemCargaParcElem.setAttribute("M3AENTREGAR", notasPorOrdemCarga.getM3ATotalAEntregar().toString());
						
						BigDecimal menorSeqCargaCurrentOC = notasPorOrdemCarga.getMenorSeqCarga();
						
						if (menorSeqCargaCurrentOC != null) {
							if (menorSeqCargaEntreTodasOCs == null) {
								menorSeqCargaEntreTodasOCs = menorSeqCargaCurrentOC;
							} else {
								// compareTo returns -1 when the current order's minimum is
								// smaller, so per-order minima of 4 and then 2 give 2.
								menorSeqCargaEntreTodasOCs = (menorSeqCargaCurrentOC.compareTo(menorSeqCargaEntreTodasOCs) == -1) ? menorSeqCargaCurrentOC : menorSeqCargaEntreTodasOCs;
							}
						}
						
						empresaElem.addContent(ordemCargaParcElem);
					}
					
					destinoElem.addContent(empresaElem);
				}
				
				if (menorSeqCargaEntreTodasOCs != null) {
					destinoElem.setAttribute("MENORSEQCARGA", menorSeqCargaEntreTodasOCs.toString());
				}

				destinosElem.addContent(destinoElem);
			}

			resultElem.addContent(origensElem);
			resultElem.addContent(ordensCargaElem);
			resultElem.addContent(destinosElem);

			// Appended to the response only after every element is built, so a failure midway adds
			// nothing to the body.
			serviceCtx.getBodyElement().addContent(resultElem);

		} catch (Exception e) {
			// Unlike the other public methods, errors here are rethrown without marking the
			// transaction rollback-only.
			MGEModelException.throwMe(e);
		} finally {
			// Closed in finally so the session is released on both success and error.
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reads the per-user XML config of the load-formation resource and returns its detached root
	 * element. It returns null when there is no record or when any step throws, and callers then
	 * fall back to defaults.
	 */
	private Element getConfig (ServiceContext serviceCtx, EntityFacade dwfEntityFacade) throws Exception{
		Element config = null;
		try {
			AuthenticationInfo authInfo = (AuthenticationInfo) serviceCtx.getAutentication();
			DynamicVO configVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{RESOURCE_ID_FORMACAO_CARGA,"T",authInfo.getUserID()});
			if(configVO!=null) {
				// CONFIG is read as a char array and parsed as an XML string; detaching the root
				// lets it be used apart from its Document.
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) configVO.getProperty("CONFIG")));
				config = doc.detachRootElement();
			}
		}catch(Exception e) {}
		return config;
	}

	/**
	 * Moves every listed note to the requested load order and sequence. For each note it returns
	 * the previous load order, the recalculated weight and volume, the NUNOTA and the load-order
	 * company, which lets the client update both the old and the new bucket.
	 */
	public void confirmaAlteracoesNotas(ServiceContext serviceCtx) throws MGEModelException {
		
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			AuthenticationInfo authInfo = (AuthenticationInfo) serviceCtx.getAutentication();
			// Colocando o usuário logado em uma variável de sessão.
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nuNotas");
			Element notasReturnElem = new Element("notas");

			// NEWORDEMCARGA and NEWSEQCARGA apply to every note in the request and are echoed back
			// on the notas element.
			String newOrdemCarga = notasElem.getAttributeValue("NEWORDEMCARGA");
			notasReturnElem.setAttribute("NEWORDEMCARGA", newOrdemCarga);

			String newSeqCarga = notasElem.getAttributeValue("NEWSEQCARGA");
			notasReturnElem.setAttribute("NEWSEQCARGA", newSeqCarga);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entityOC;
			dwfEntityFacade.getDAOInstance("CabecalhoNota");

			// Every child of nuNotas is taken as a note whose text is its NUNOTA, whatever the
			// element's name.
			for (Iterator<?> ite = notasElem.getChildren().iterator(); ite.hasNext();) {
				Element notaElement = (Element) ite.next();
				Element notaReturnElem = new Element("nota");

				entityOC = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						BigDecimalUtil.valueOf(notaElement.getText()));
				DynamicVO notaVO = (DynamicVO) entityOC.getValueObject();
				
				notaVO = OrdemCargaUtils.calculaAtributosItensNota(notaVO);
				
				// Captured before the update so the client can tell which load order each note
				// left; a note without one reports SEM-OC.
				String oldOrdemCarga = notaVO.asBigDecimal("ORDEMCARGA") == null ? "SEM-OC" : notaVO.asBigDecimal("ORDEMCARGA").toString();

				// "SEM-OC" clears the note's load order; any other value is parsed as the new
				// order number.
				if ("SEM-OC".equals(newOrdemCarga)){
					notaVO.setProperty("ORDEMCARGA", null);
				} else {
					notaVO.setProperty("ORDEMCARGA", BigDecimalUtil.valueOf(newOrdemCarga));
				}

				// "SEM-SEQ" clears the sequence in the same way.
				if ("SEM-SEQ".equals(newSeqCarga)){
					notaVO.setProperty("SEQCARGA", null);
				} else {
					notaVO.setProperty("SEQCARGA", BigDecimalUtil.valueOf(newSeqCarga));
				}
				
				// Writes the changed value object back through the entity. If a later note fails,
				// throwsMGEExceptionRollingBack marks the transaction, so earlier updates in the
				// request are not committed either.
				entityOC.setValueObject((EntityVO) notaVO);

				notaReturnElem.setAttribute("OLDORDEMCARGA", oldOrdemCarga);
				notaReturnElem.setAttribute("PESOAENTREGAR", notaVO.asBigDecimalOrZero("PESOAENTREGAR").toString());
				notaReturnElem.setAttribute("M3AENTREGAR", notaVO.asBigDecimalOrZero("M3AENTREGAR").toString());
				notaReturnElem.setAttribute("NUNOTA", notaVO.asBigDecimal("NUNOTA").toString());

				// CODEMP is replaced by CODEMPOC under the same rule as in buscaInfosMapa, so the
				// client can rebuild the note's load-order key.
				BigDecimal codEmp = notaVO.asBigDecimal("CODEMP");

				DynamicVO empresaFinanceiroVO = notaVO.asDymamicVO("Empresa.EmpresaFinanceiro");
				if (empresaFinanceiroVO != null && empresaFinanceiroVO.asBigDecimal("CODEMPOC") != null) {
					codEmp = empresaFinanceiroVO.asBigDecimal("CODEMPOC");
				}
				notaReturnElem.setAttribute("CODEMP", codEmp.toString());

				notasReturnElem.addContent(notaReturnElem);
			}

			serviceCtx.getBodyElement().addContent(notasReturnElem);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns one data-provider row per note for the detail grid. Optional elements are skipped
	 * when the note lacks the value.
	 */
	public void buscaDetalhesNotasGrid(ServiceContext serviceCtx) throws MGEModelException {

		
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element nuNotasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nuNotas");
			Collection<BigDecimal> nuNotas = new ArrayList<>();

			for (Iterator<Element> ite = nuNotasElem.getChildren("NUNOTA").iterator(); ite.hasNext();) {
				Element nuNotaElement = (Element) ite.next();
				nuNotas.add(BigDecimal.valueOf(Double.valueOf(nuNotaElement.getValue())));
			}

			Element dataProviderElem = new Element("data-provider");

			// An empty request returns a data-provider with one empty row and skips the query.
			if (nuNotas.size() == 0) {
				dataProviderElem.addContent(new Element("row"));
				serviceCtx.getBodyElement().addContent(dataProviderElem);
				return;
			}
			
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]",
					new Object[] { nuNotas });

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> nuNotasCollection = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			Element confElem = getConfig(serviceCtx, dwfEntityFacade);
			boolean visualizarParceiroDestinatario = false;
			if(confElem != null) {
				visualizarParceiroDestinatario = getVisualizarParceiroDestinatario(confElem);
			}
			
			for (Iterator<DynamicVO> ite = nuNotasCollection.iterator(); ite.hasNext();) {
				DynamicVO notaVO = ite.next();
				
				notaVO = OrdemCargaUtils.calculaAtributosItensNota(notaVO);
				
				Element rowElem = new Element("row");
				Element itemElement = new Element("NUNOTA");
				itemElement.setText(notaVO.asBigDecimal("NUNOTA").toString());
				rowElem.addContent(itemElement);

				itemElement = new Element("NUMNOTA");
				itemElement.setText(notaVO.asBigDecimal("NUMNOTA").toString());
				rowElem.addContent(itemElement);

				// The partner column uses the same recipient switch as the map, and a Parceiro
				// element is added only when the chosen partner exists.
				if (notaVO.asBigDecimal("CODPARC") != null) {
					DynamicVO parceiroVO = null;
					if(visualizarParceiroDestinatario) {
						parceiroVO = (DynamicVO) notaVO.asDymamicVO("ParceiroDestino");
					}else {
						parceiroVO = (DynamicVO) notaVO.asDymamicVO("Parceiro");
					}
					if (parceiroVO != null) {
						String dataString = new StringBuffer(parceiroVO.asBigDecimal("CODPARC").toString()).append(" - ").append(parceiroVO.asString("NOMEPARC")).toString();
						itemElement = new Element("Parceiro");
						itemElement.setText(dataString);
						rowElem.addContent(itemElement);
					}
				}
				
				//Não trabalhei o caso do destinatário.
				if (notaVO.asBigDecimal("CODCONTATO") != null) {
					DynamicVO contatoVO = (DynamicVO) notaVO.asDymamicVO("Contato");
					String dataString = new StringBuffer(notaVO.asBigDecimal("CODCONTATO").toString()).append(" - ").append(contatoVO.asString("NOMECONTATO")).toString();
					itemElement = new Element("Contato");
					itemElement.setText(dataString);
					rowElem.addContent(itemElement);
				}

				DynamicVO tipoOperVO = (DynamicVO) notaVO.asDymamicVO("TipoOperacao");
				// TIPOPER is always written, as "code - description".
				StringBuffer buffTipoOper = new StringBuffer(tipoOperVO.asBigDecimalOrZero("CODTIPOPER").toString());
				buffTipoOper.append(" - ");
				buffTipoOper.append(tipoOperVO.asString("DESCROPER"));
				itemElement = new Element("TIPOPER");
				itemElement.setText(buffTipoOper.toString());
				rowElem.addContent(itemElement);

				if (notaVO.asBigDecimal("CODEMP") != null) {
					DynamicVO empresaVO = (DynamicVO) notaVO.asDymamicVO("Empresa");
					DynamicVO empresaFinanceiroVO = (DynamicVO) notaVO.asDymamicVO("Empresa.EmpresaFinanceiro");
					String dataString = new StringBuffer(notaVO.asBigDecimal("CODEMP").toString()).append(" - ").append(empresaVO.asString("RAZAOSOCIAL")).toString();
					itemElement = new Element("Empresa");
					itemElement.setText(dataString);
					rowElem.addContent(itemElement);

					// When the company maps to another company for load orders, that company is
					// loaded and shown as EmpresaOC.
					if (empresaFinanceiroVO != null && empresaFinanceiroVO.asBigDecimal("CODEMPOC") != null) {
						DynamicVO empresaOcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { empresaFinanceiroVO.asBigDecimal("CODEMPOC") });
						String empOC = new StringBuffer(empresaOcVO.asBigDecimal("CODEMP").toString()).append(" - ").append(empresaOcVO.asString("RAZAOSOCIAL")).toString();
						itemElement = new Element("EmpresaOC");
						itemElement.setText(empOC);
						rowElem.addContent(itemElement);
					}
				}

				if (notaVO.asBigDecimal("ORDEMCARGA") != null) {
					itemElement = new Element("ORDEMCARGA");
					itemElement.setText(notaVO.asBigDecimal("ORDEMCARGA").toString());
					rowElem.addContent(itemElement);
				}

				if (notaVO.asTimestamp("DTPREVENT") != null) {
					itemElement = new Element("DTPREVENT");
					// Formatted with the pattern dd/MM/yyyy HH:mm in the JVM's default time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					XMLUtils.addContentElement(itemElement, "DTPREVENT", sdf.format(notaVO.asTimestamp("DTPREVENT")));
					rowElem.addContent(itemElement);
				}

				itemElement = new Element("VLRNOTA");
				itemElement.setText(notaVO.asBigDecimalOrZero("VLRNOTA").toString());
				rowElem.addContent(itemElement);

				itemElement = new Element("M3AENTREGAR");
				itemElement.setText(notaVO.asBigDecimalOrZero("M3AENTREGAR").toString());
				rowElem.addContent(itemElement);

				itemElement = new Element("PESOAENTREGAR");
				itemElement.setText(notaVO.asBigDecimalOrZero("PESOAENTREGAR").toString());
				rowElem.addContent(itemElement);
				
				if (notaVO.asBigDecimal("SEQCARGA") != null) { 
					itemElement = new Element("SEQCARGA");
					itemElement.setText(notaVO.asBigDecimal("SEQCARGA").toString());
					rowElem.addContent(itemElement);
				}

				dataProviderElem.addContent(rowElem);
			}			
			

			serviceCtx.getBodyElement().addContent(dataProviderElem);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Reads the visualizarParceiroDestinatario element of the config; how a missing element is
	 * read is left to XMLUtils.getContentAsBoolean.
	 */
	private boolean getVisualizarParceiroDestinatario(Element confElem) {
		Element parcDestElem = confElem.getChild("visualizarParceiroDestinatario");
		boolean visualizarParceiroDestinatario = XMLUtils.getContentAsBoolean(parcDestElem);
		return visualizarParceiroDestinatario;
	}

	/**
	 * Returns one load order's key, origin partner and formatted planned departure, together with
	 * its origin marker.
	 */
	public void buscaInformacoesOC(ServiceContext serviceCtx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			AuthenticationInfo authInfo = (AuthenticationInfo) serviceCtx.getAutentication();
			// Stores the user id in the session context, as confirmaAlteracoesNotas does.
			JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

			Element ordemCargaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordemCarga");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "CODEMP");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(ordemCargaElem, "ORDEMCARGA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Loaded by the composite key (CODEMP, ORDEMCARGA) taken from the attributes of the
			// request's ordemCarga element.
			DynamicVO ordemCarvaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] {codEmp, ordemCarga});

			Element ocReturnElem = new Element("ordemCarga");

			BigDecimal codParcOrig = ordemCarvaVO.asBigDecimalOrZero("CODPARCORIG");

			ocReturnElem.setAttribute("CODEMP", ordemCarvaVO.asBigDecimalOrZero("CODEMP").toString());
			ocReturnElem.setAttribute("ORDEMCARGA", ordemCarvaVO.asBigDecimalOrZero("ORDEMCARGA").toString());
			ocReturnElem.setAttribute("CODPARCORIG", codParcOrig.toString());

			if (ordemCarvaVO.asTimestamp("DTPREVSAIDA") != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				ocReturnElem.setAttribute("DTPREVSAIDA", sdf.format(ordemCarvaVO.asTimestamp("DTPREVSAIDA")));
			}

			Element origemReturnElem = new Element("origem");

			// Same origin rule as in buscaInfosMapa: the company is used unless CODPARCORIG is
			// non-zero.
			String tipoOrigem = "E";
			DynamicVO origemVO = (DynamicVO) ordemCarvaVO.asDymamicVO("Empresa");
			String codigo = origemVO.asBigDecimal("CODEMP").toString();

			if (!codParcOrig.equals(BigDecimal.ZERO)) {
				tipoOrigem = "P";
				origemVO = (DynamicVO) ordemCarvaVO.asDymamicVO("ParceiroOrigem");
				codigo = origemVO.asBigDecimal("CODPARC").toString();
			}

			// Built only to reuse MarcadorMapa's name, coordinate and address logic.
			MarcadorMapaOrigem origem = new MarcadorMapaOrigem(origemVO, tipoOrigem);

			origemReturnElem.setAttribute("CODIGO", codigo);
			origemReturnElem.setAttribute("TIPOORIG", tipoOrigem);

			if(origem.getLatitude() != null) {
				origemReturnElem.setAttribute("LATITUDE", origem.getLatitude());
			}

			if(origem.getLongitude() != null) {
				origemReturnElem.setAttribute("LONGITUDE", origem.getLongitude());
			}

			if(origem.getEnderecoFormatado() != null) {
				origemReturnElem.setAttribute("ENDERECO", origem.getEnderecoFormatado());
			}

			if(origem.getNome() != null) {
				origemReturnElem.setAttribute("NOME", origem.getNome());
			}

			ocReturnElem.addContent(origemReturnElem);
			serviceCtx.getBodyElement().addContent(ocReturnElem);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Holds the values written for one load order in the map result: the formatted planned
	 * departure (null when the order has none) and the origin partner (set only when non-zero).
	 */
	private class AtributosOrdemCarga {

		private BigDecimal codParcOrig;
		private String dtPrevSaida;

		AtributosOrdemCarga(Timestamp dtPrevSaida) {
			if (dtPrevSaida != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				this.dtPrevSaida = sdf.format(dtPrevSaida);
			}
		}

		public String getDtPrevSaida() {
			return dtPrevSaida;
		}

		public BigDecimal getCodParcOrig() {
			return codParcOrig;
		}

		public void setCodParcOrig(BigDecimal codParcOrig) {
			this.codParcOrig = codParcOrig;
		}
	}

	/**
	 * Computes everything at construction and offers only getters. The name comes from the marker
	 * type ("P" partner, "C" contact, anything else company), and the address fields come from the
	 * address type.
	 */
	private class MarcadorMapa {
		private String nome;
		private String latitude;
		private String longitude;

		private String enderecoFormatado;
		private String tipoEndereco;
		private String tipoFormatado;

		MarcadorMapa(DynamicVO marcadorVO, String tipoMarcador, String tipoEndereco) {
			if(tipoMarcador.equals("P")) {
				nome = marcadorVO.asString("NOMEPARC");
			}else if(tipoMarcador.equals("C")){
				 nome = marcadorVO.asString("NOMECONTATO");
			}else {
				nome = marcadorVO.asString("RAZAOSOCIAL");	
			}
			
			this.tipoEndereco = tipoEndereco;
			// ENTREGA switches to the partner complement record; if that record is absent, the
			// address and coordinates stay null and the XML omits them.
			if (tipoEndereco.equals(MapaFormacaoCargaSPBean.ENDERECO_TIPO_ENTREGA)) {
				marcadorVO = (DynamicVO) marcadorVO.asDymamicVO("ComplementoParc");
				if (marcadorVO != null) {
					// TODO: Corrigir isso aqui, passar obj endereco direto fixo aqui so esta estranho.
					boolean hasEndereco = !marcadorVO.asBigDecimalOrZero("CODENDENTREGA").equals(BigDecimal.ZERO);
					if (hasEndereco) {
						tipoFormatado = formataTipo((String) marcadorVO.asString("Endereco.TIPO"), (String) marcadorVO.asString("Endereco.NOMEEND"));
						enderecoFormatado = formataEndereco(tipoFormatado, marcadorVO.asString("Endereco.NOMEEND"), marcadorVO.asString("NUMENTREGA"), marcadorVO.asString("Bairro.NOMEBAI"), marcadorVO.asString("Cidade.NOMECID"), marcadorVO.asString("Cidade.UnidadeFederativa.UF"), marcadorVO.asString("CEPENTREGA"), marcadorVO.asString("COMPLENTREGA"), marcadorVO.asBigDecimalOrZero("CODENDENTREGA"), marcadorVO.asBigDecimalOrZero("CODBAIENTREGA"), marcadorVO.asBigDecimalOrZero("CODCIDENTREGA"), marcadorVO.asBigDecimalOrZero("Cidade.UnidadeFederativa.CODUF"));
					}else {
						// "0" marks a marker whose record has no delivery address code.
						enderecoFormatado = "0";
					}
					if (marcadorVO.asString("LATITUDEENTREGA") != null) {
						latitude = marcadorVO.asString("LATITUDEENTREGA");
					}
					if (marcadorVO.asString("LONGITUDEENTREGA") != null) {
						longitude = marcadorVO.asString("LONGITUDEENTREGA");
					}
				}
			} else {
				// PADRAO reads the main address fields of the marker's own record; this branch
				// serves origins, contacts and partners without a delivery address.
				boolean hasEndereco = !marcadorVO.asBigDecimalOrZero("CODEND").equals(BigDecimal.ZERO);
				if(hasEndereco) {
					tipoFormatado = formataTipo((String) marcadorVO.asString("Endereco.TIPO"), (String) marcadorVO.asString("Endereco.NOMEEND"));
					enderecoFormatado = formataEndereco(tipoFormatado, marcadorVO.asString("Endereco.NOMEEND"), marcadorVO.asString("NUMEND"), marcadorVO.asString("Bairro.NOMEBAI"), marcadorVO.asString("Cidade.NOMECID"), marcadorVO.asString("Cidade.UnidadeFederativa.UF"), marcadorVO.asString("CEP"), marcadorVO.asString("COMPLEMENTO"), marcadorVO.asBigDecimalOrZero("CODEND"), marcadorVO.asBigDecimalOrZero("CODBAI"), marcadorVO.asBigDecimalOrZero("CODCID"), marcadorVO.asBigDecimalOrZero("Cidade.UnidadeFederativa.CODUF"));
				}else {
					enderecoFormatado = "0";
				}
				if (marcadorVO.asString("LATITUDE") != null) {
					latitude = marcadorVO.asString("LATITUDE");
				}
				if (marcadorVO.asString("LONGITUDE") != null) {
					longitude = marcadorVO.asString("LONGITUDE");
				}
			}
		}

		/**
		 * Returns an empty type when the street name already starts with it, ignoring case, after
		 * both inputs are trimmed; the first word ends at the first space (char 32). For example,
		 * type "RUA" with name "Rua Azul" gives "", and type "AV" with name "Brasil" gives "AV".
		 */
		private String formataTipo(String tipo, String endereco) {
			tipo = StringUtils.trim(tipo);
			endereco = StringUtils.trim(endereco);

			String primeiraParteEndereco = endereco.indexOf(32) >= 0 ? endereco.substring(0, endereco.indexOf(32)) : endereco;

			String tipoFormatado;
			if (tipo.equalsIgnoreCase(primeiraParteEndereco))
				tipoFormatado = "";
			else {
				tipoFormatado = tipo;
			}

			return tipoFormatado;
		}

		/**
		 * Joins the street line, the district-city part and the state-zip part built by
		 * StringUtils, putting " - " after each of the first two parts that is not empty. For
		 * example, the parts "A", "" and "B" give "A - B".
		 */
		private String formataEndereco(String tipo, String endereco, String nro, String bairro, String cidade, String uf,
				String cep, String complemento, BigDecimal codEnd, BigDecimal codBai, BigDecimal codCid, BigDecimal codUF) {
			StringBuffer enderecoFormatado = new StringBuffer();
			String logradouro = StringUtils.buildLogradouro(tipo, endereco, nro, complemento, codEnd);

			String bairroCidade = StringUtils.buildBairroCidade(bairro, cidade, codBai, codCid);
			String ufCep = StringUtils.buildUFCEP(uf, cep, codUF);

			enderecoFormatado.append(logradouro);
			if (!StringUtils.isEmpty(logradouro.toString())) {
				enderecoFormatado.append(" - ");
			}

			enderecoFormatado.append(bairroCidade);
			if (!StringUtils.isEmpty(bairroCidade.toString())) {
				enderecoFormatado.append(" - ");
			}

			enderecoFormatado.append(ufCep);

			return enderecoFormatado.toString();
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getNome() {
			return nome;
		}

		public String getEnderecoFormatado() {
			return enderecoFormatado;
		}

		public String getTipoEndereco() {
			return tipoEndereco;
		}
	}

	/**
	 * The partner constructor uses the given address type, while the contact constructor always
	 * uses PADRAO and records the owning partner. notasPorOrdensCarga groups note buckets by
	 * company and then by load-order code.
	 */
	private class MarcadorMapaDestino extends MarcadorMapa {

		private HashMap<BigDecimal, HashMap<BigDecimal, NotasParceiroPorOrdemCarga>> notasPorOrdensCarga = new HashMap<>();
		String nomeParc = null;
		BigDecimal codParc = null;
		String tipoDestino = "P";
		
		MarcadorMapaDestino(DynamicVO parceiroVO, String tipoEndereco) {
			super(parceiroVO, "P", tipoEndereco);
		}
		
		MarcadorMapaDestino(DynamicVO contatoVO,  BigDecimal codParc, String nomeParc) {
			super(contatoVO, "C", MapaFormacaoCargaSPBean.ENDERECO_TIPO_PADRAO);
			this.nomeParc = nomeParc;
			this.codParc = codParc;
			tipoDestino = "C";
		}

		/**
		 * Reads the bucket, creates it if missing, adds the note and stores the bucket back. The
		 * store matters only for new buckets, since existing ones are changed in place.
		 */
		public void addNotaNaOrdemCarga(BigDecimal codEmp, BigDecimal codOrdemCarga, DynamicVO notaVO) {
			NotasParceiroPorOrdemCarga notasOrdemCargaParceiro = getNotasOrdemCarga(codEmp, codOrdemCarga);

			if (notasOrdemCargaParceiro == null) {
				notasOrdemCargaParceiro = new NotasParceiroPorOrdemCarga();
			}

			notasOrdemCargaParceiro.addNota(notaVO);
			setNotasOrdemCarga(codEmp, codOrdemCarga, notasOrdemCargaParceiro);
		}

		/**
		 * Creates the inner map for a company on first use.
		 */
		private void setNotasOrdemCarga(BigDecimal codEmp, BigDecimal codOrdemCarga, NotasParceiroPorOrdemCarga notas) {
			if (notasPorOrdensCarga.get(codEmp) == null) {
				notasPorOrdensCarga.put(codEmp, new HashMap<BigDecimal, NotasParceiroPorOrdemCarga>());
			}
			notasPorOrdensCarga.get(codEmp).put(codOrdemCarga, notas);
		}

		private NotasParceiroPorOrdemCarga getNotasOrdemCarga(BigDecimal codEmp, BigDecimal codOrdemCarga) {
			if (notasPorOrdensCarga.get(codEmp) == null) {
				return null;
			}
			return notasPorOrdensCarga.get(codEmp).get(codOrdemCarga);
		}


		public HashMap<BigDecimal, HashMap<BigDecimal, NotasParceiroPorOrdemCarga>> getNotasPorOrdensCarga(){
			return notasPorOrdensCarga;
		}

		public String getTipoDestino() {
			return tipoDestino;
		}

		public String getNomeParc() {
			return nomeParc;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}
	}

	/**
	 * An origin of type "P" takes its name from NOMEPARC and one of type "E" from RAZAOSOCIAL;
	 * origins always use the main address.
	 */
	private class MarcadorMapaOrigem extends MarcadorMapa {
		MarcadorMapaOrigem(DynamicVO parceiroOuEmpresaVO, String tipoOrigem) {
			super(parceiroOuEmpresaVO, tipoOrigem, MapaFormacaoCargaSPBean.ENDERECO_TIPO_PADRAO);
		}
	}

	/**
	 * Running totals for the notes of one destination in one load order.
	 */
	private class NotasParceiroPorOrdemCarga {
		/**
		 * A set, so a note added twice is listed once, while its weight and volume are still added
		 * on each call.
		 */
		private HashSet<BigDecimal> nuNotas = new HashSet<>();
		private BigDecimal pesoTotalAEntregar = BigDecimal.ZERO;
		private BigDecimal m3ATotalAEntregar = BigDecimal.ZERO;
		private BigDecimal menorSeqCarga;

		NotasParceiroPorOrdemCarga() {
		}

		public void addNota(DynamicVO notaVO) {
			nuNotas.add(notaVO.asBigDecimal("NUNOTA"));
			pesoTotalAEntregar = pesoTotalAEntregar.add(notaVO.asBigDecimalOrZero("PESOAENTREGAR"));
			m3ATotalAEntregar = m3ATotalAEntregar.add(notaVO.asBigDecimalOrZero("M3AENTREGAR"));
			// menorSeqCarga keeps the smallest non-null SEQCARGA, and while it is null it takes
			// whatever comes next. For example, sequences null, 5, 3 give null, 5, 3, and
			// sequences 4, null, 2 give 4, 4, 2.
			BigDecimal seqAtual = notaVO.asBigDecimal("SEQCARGA");
			if (menorSeqCarga == null) {
				menorSeqCarga = seqAtual;
			} else {
				if (seqAtual != null) {
					menorSeqCarga = (seqAtual.compareTo(menorSeqCarga) == -1) ? seqAtual : menorSeqCarga;
				}
			}
		}

		/**
		 * Comma-separated NUNOTAs without spaces, in HashSet iteration order, for example "10,11".
		 */
		public String getNotasAsString() {
			StringBuffer buffNotas = new StringBuffer();
			Iterator<BigDecimal> ite = nuNotas.iterator();

			while (ite.hasNext()) {
				buffNotas.append(ite.next().toString());
				if (ite.hasNext()) {
					buffNotas.append(",");
				}
			}

			return buffNotas.toString();
		}

		public BigDecimal getPesoTotalAEntregar() {
			return pesoTotalAEntregar;
		}

		public BigDecimal getM3ATotalAEntregar() {
			return m3ATotalAEntregar;
		}
		
		public BigDecimal getMenorSeqCarga() {
			return menorSeqCarga;
		}
	}

	/**
	 * Container callback with nothing to do, since the bean holds no resources between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing the error as
	 * MGEModelException, so writes made during the request are not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.sessionContext.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
