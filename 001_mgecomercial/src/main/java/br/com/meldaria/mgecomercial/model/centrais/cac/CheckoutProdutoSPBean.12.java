package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class CheckoutProdutoSPBean implements SessionBean {

	public void importacaoDavPdvWeb(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(params, "NUNOTA");

            DynamicVO davVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

            DynamicVO notaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

            Collection<DynamicVO> itemCollectionVO = new ArrayList<DynamicVO>();

            // The TOP key is the code together with DHTIPOPER, so the version in force when the
            // DAV was made is used, not the latest one.
            DynamicVO topVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{
                davVO.asBigDecimal("CODTIPOPER"), davVO.asTimestamp("DHTIPOPER")
            });

            // A DAV can be imported only when its TOP names a billing TOP (CODTIPOPERDESTINO above
            // 0). Otherwise the request fails with COM_E00861 and nothing is created.
            if (topVO.asInt("CODTIPOPERDESTINO") > 0) {

                notaVO.setProperty("CODPARC", davVO.asBigDecimal("CODPARC"));
                notaVO.setProperty("CODEMP", davVO.asBigDecimal("CODEMP"));
                notaVO.setProperty("CODVEND", davVO.asBigDecimal("CODVEND"));
                notaVO.setProperty("VLRNOTA", davVO.asBigDecimal("VLRNOTA"));
                notaVO.setProperty("CODTIPOPER", topVO.asBigDecimal("CODTIPOPERDESTINO"));
                // INDPRESNFCE is stored as the text "1", not as a number.
                notaVO.setProperty("INDPRESNFCE", BigDecimal.ONE.toString());
                notaVO.setProperty("CODTIPVENDA", davVO.asBigDecimal("CODTIPVENDA"));
                notaVO.setProperty("NUMNOTA", davVO.asBigDecimal("NUMNOTA"));

                PersistentLocalEntity notaEntity = dwfFacade.createEntity("CabecalhoNota", (EntityVO) notaVO);
                // This reads the stored value object back so that the NUNOTA assigned on creation
                // is available to the items, titles and response.
                notaVO = (DynamicVO) notaEntity.getValueObject();

                itemCollectionVO.addAll(dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{
                    nuNota
                })));

                for (DynamicVO itemNotaVO : itemCollectionVO) {
                    // Each item is cloned with all its fields and moved to the new note.
                    // ATUALESTOQUE is forced to -1 whatever the DAV item had.
                    DynamicVO newitemNotaVO = itemNotaVO.buildClone();

                    newitemNotaVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                    newitemNotaVO.setProperty("ATUALESTOQUE", BigDecimal.ONE.negate());

                    dwfFacade.createEntity("ItemNota", (EntityVO) newitemNotaVO);
                }

                Collection<DynamicVO> finCollectionVO = new ArrayList<DynamicVO>();

                FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{
                    nuNota
                });

                finCollectionVO.addAll(dwfFacade.findByDynamicFinderAsVO(finder));

                // A DAV without titles still produces a note, just with no financeiro.
                if (!finCollectionVO.isEmpty()) {

                    for (DynamicVO financeiroVOItem : finCollectionVO) {
                        DynamicVO newFinanceiroVO = financeiroVOItem.buildClone();

                        newFinanceiroVO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                        // NUFIN is cleared so the clone does not carry the source title's key.
                        newFinanceiroVO.setProperty("NUFIN", null);

                        dwfFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO);
                    }
                }

            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00861", new IllegalStateException("TOP de faturamento não informada na TOP de Pedido!"));
            }

            Element response = new Element("response");

            XMLUtils.addAttributeElement(response, "NUNOTA", notaVO.asBigDecimal("NUNOTA"));

            ctx.getBodyElement().addContent(response);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
	
	/**
	 * Prints the received text twice as a plain-text job on the local printer named IMPRESSORATEF.
	 * The receipt comes from the content of the COMPROVANTEPIX child of params.
	 */
	public static void impressaoComprovantePIX(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
	    try {
	        hnd = JapeSession.open();
	        BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODEMP");
	        String comprovantePIX = XMLUtils.getContentChildAsString(ctx.getRequestBody().getChild("params"), "COMPROVANTEPIX");
	        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
	        byte[] conteudo = comprovantePIX.getBytes();
	        String impressora = "IMPRESSORATEF";
	        PrintManager printManager = PrintManager.getInstance();
	        PrintInfo printInfo = new PrintInfo();
	        printInfo.setCopies(2);
	        printInfo.setDocument(conteudo);
	        printInfo.setDocTaste(DocTaste.TEXT);
	        printInfo.setDocType(DocType.OUTRO);
	        printInfo.setLocalPrinterName(impressora);
	        printInfo.setJobDescription("COMPROVANTE RECEBIMENTO PIX");
	        printInfo.setUserId(authInfo.getUserID());
	        printInfo.setUserName(authInfo.getName());
	        printInfo.setCodEmp(codEmp);
	        printManager.print(printInfo);
	       
	    }catch (Exception e) {
	        MGEModelException.throwMe(e);
	    } finally {
	        JapeSession.close(hnd);
	    }
	}
	
	/**
	 * Unlike the PIX receipt, this reads COMPROVANTE as an attribute of params. It has no catch
	 * block, so failures reach the caller unwrapped. Only the session is closed here.
	 */
	public static void imprimeComprovanteFechamentoCaixa(ServiceContext ctx) throws Exception
	{
         JapeSession.SessionHandle hnd = null;
        
         try
             {   
                 hnd = JapeSession.open();
                 
                 Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
                 
                 String comprovantes = XMLUtils.getAttributeAsString(params, "COMPROVANTE");
                 
                 BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
                 
                 AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
                 
                 byte[] conteudo = comprovantes.getBytes();
                 String impressora = "IMPRESSORATEF";
                 PrintManager printManager = PrintManager.getInstance();
                 PrintInfo printInfo = new PrintInfo();
                 printInfo.setCopies(2);
                 printInfo.setDocument(conteudo);
                 printInfo.setDocTaste(DocTaste.TEXT);
                 printInfo.setDocType(DocType.OUTRO);
                 printInfo.setLocalPrinterName(impressora);
                 printInfo.setJobDescription("COMPROVANTE FECHAMENTO DE CAIXA");
                 printInfo.setUserId(authInfo.getUserID());
                 printInfo.setUserName(authInfo.getName());
                 printInfo.setCodEmp(codEmp);
                 printManager.print(printInfo);
             }
         finally
             {
                 JapeSession.close(hnd);
             }
     }
	/**
	 * Obtém as séries habilitadas para venda de uma empresa, baseado nas definições de série dos números únicos (TGFNUM) 
	 * 
	 * @param ctx contexto com o código da empresa (CODEMP)
	 *            
	 * @return XML com as séries encontradas, se houver.      
	 */
	public void getSeriesVendaPorEmpresa(ServiceContext ctx) throws MGEModelException {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 NativeSql sqlTgfNum = null;
		 ResultSet rsTgfNum = null;
		try 
		{
			hnd = JapeSession.open();

			 
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	 		 
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			

	        jdbc=EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTgfNum = new NativeSql(jdbc);
			
			// Only series of the VENDA file with CODMODDOC 65 for the given company are returned.
			// With no match the response holds an empty series element.
			sqlTgfNum.appendSql("SELECT SERIE FROM TGFNUM WHERE CODEMP = :CODEMP AND ARQUIVO = 'VENDA' AND CODMODDOC = 65"); 
			
			sqlTgfNum.setNamedParameter("CODEMP", codEmp);
			rsTgfNum = sqlTgfNum.executeQuery();
			
			Element series = new Element("series");
			
			while (rsTgfNum.next())
			{
				XMLUtils.addContentElement(series, "SERIE", rsTgfNum.getString("SERIE"));
			}
			
			ctx.getBodyElement().addContent(series);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			if (sqlTgfNum != null) {
				NativeSql.releaseResources(sqlTgfNum);
			}
			
			if (rsTgfNum != null) {
				try {
				    rsTgfNum.close();
				} catch (Exception ex) {
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}
	}
	
	/**
	 * Obtém as informações adicionais como NCM, Marca... para os produtos necessários
	 * 
	 * @param ctx contexto com os códigos dos produtos separados por vírgula (CODPRODS)
	 *            
	 * @return XML com as informações dos produtos encontrados, se houver.      
	 */
	public void consultaInformacoesAdicionaisProdutosPopup(ServiceContext ctx) throws MGEModelException {
		 JapeSession.SessionHandle hnd = null;
		 JdbcWrapper jdbc = null;
		 NativeSql sql = null;
		 ResultSet rs = null;
		try 
		{
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc=dwfFacade.getJdbcWrapper();
	        // A failure to open the session here is only printed, and the method goes on with the
	        // same wrapper.
	        try {
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	        String codProds = XMLUtils.getRequiredAttributeAsString(ctx.getRequestBody().getChild("params"), "CODPRODS");
			
	        sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODPROD, NCM, MARCA, REFERENCIA, IDGRADE, TIPCONTEST FROM TGFPRO WHERE CODPROD = :codProd"); 
			
			Element response = new Element("entidades");
			// Codes are split on commas and trimmed, so "1, 2" works. A non-numeric entry fails
			// the whole request. Unknown codes are left out of the response, and repeated codes
			// produce repeated entities.
			String[] listaCodigos = codProds.split(",");
			
			for (String codigo : listaCodigos) {
				
				// The same statement is re-run for each code with a new parameter value, and each
				// run replaces rs.
				sql.setNamedParameter("codProd", new BigDecimal(codigo.trim()));
				rs = sql.executeQuery();

				if (rs.next()) {
					Element entidade = new Element("entidade");
					XMLUtils.addContentElement(entidade, "CODPROD", rs.getBigDecimal("CODPROD"));
					XMLUtils.addContentElement(entidade, "MARCA", rs.getString("MARCA"));
					XMLUtils.addContentElement(entidade, "NCM", rs.getString("NCM"));
					XMLUtils.addContentElement(entidade, "REFERENCIA", rs.getString("REFERENCIA"));
					XMLUtils.addContentElement(entidade, "IDGRADE", rs.getBigDecimal("IDGRADE"));
					XMLUtils.addContentElement(entidade, "TIPCONTEST", rs.getString("TIPCONTEST"));
					response.addContent(entidade);
				}
			}
			ctx.getBodyElement().addContent(response);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
			}

			if (rs != null) {
				try {
				    rs.close();
				} catch (Exception ex) {
				}
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

		}
	}
	
	/**
	 * Returns the note's titles ordered by due date, copied into a typed list.
	 */
	private Collection<DynamicVO> checarFinanceiroSimulacao(DynamicVO cabVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> financeiros = new ArrayList<DynamicVO>();
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{
		    cabVO.getProperty("NUNOTA")
		});
		finder.setOrderBy("this.DTVENC");
		Collection<?> fins = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator<?> ite = fins.iterator();
		while (ite.hasNext()) {
			DynamicVO finVO = (DynamicVO) ite.next();
			financeiros.add(finVO);
		}
		return financeiros;
	}
	
	public void geraSimulacaoFormaPagamento(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    		                
	        // This flag stays set for the whole simulation and is removed in finally, so it never
	        // outlives this call.
	        JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
 
			Element notaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "NOTA");
			
			BigDecimal nuNota = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "NUNOTA");			
			BigDecimal codTipVenda = XMLUtils.getRequiredContentChildAsBigDecimal(notaElement, "CODTIPVENDA");
			
			final FinderWrapper fwSimulacoes = new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[]{nuNota});
			
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			
			Element parcelas = new Element("parcelas");
			
			DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codTipVenda);
			
			XMLUtils.setAttibuteValue(parcelas, "formaPagamento", tpvVO.getProperty("CODTIPVENDA") + " - " + tpvVO.asString("DESCRTIPVENDA"));
			// Monthly interest is flagged whenever TIPOJURSIM is filled. Compound interest is
			// flagged only for "C".
			XMLUtils.setAttibuteValue(parcelas, "utilizaTxJurosMensal", tpvVO.getProperty("TIPOJURSIM") != null);
			XMLUtils.setAttibuteValue(parcelas, "utilizaTxJurosComposto", "C".equals(tpvVO.asString("TIPOJURSIM")));

	    	// cabVO is read before the simulation and is used only for the prazo médio.
	    	DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
	    	Collection<DynamicVO> financeiros = null;
	    	
			Collection<ComercialUtils.DadosParcela> dadosParcelas = new ArrayList<ComercialUtils.DadosParcela>();
			
			// Obtem a nota que sera usada na simulacao
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota}); 
			final DynamicVO oldCabVO = (DynamicVO) cabEntity.getValueObject();
			
            BigDecimal txJuro = tpvVO.asBigDecimalOrZero("TAXAJURSIM");
            XMLUtils.setAttibuteValue(parcelas, "txJuro", txJuro);

	        financeiros = new ArrayList<DynamicVO>();
            final Collection<DynamicVO> finCollection = financeiros;
				
			// The block always ends by throwing the cancellation, so the removed simulations and
			// the changed header are rolled back. Only in-memory results outlive it: the titles
			// put in finCollection and the element added to the body.
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					// Earlier simulations of this note are cleared inside the same transaction, so
					// they are removed only if it commits.
					dwfEntityFacade.removeByCriteria(fwSimulacoes);
					
					DynamicVO newCabVO = oldCabVO.buildClone();
					newCabVO.setProperty("TipoNegociacao", tpvVO);
					newCabVO.setProperty("CODTIPVENDA", tpvVO.asBigDecimal("CODTIPVENDA"));
					newCabVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
					cabEntity.setValueObject((EntityVO) newCabVO);
					newCabVO = (DynamicVO) cabEntity.getValueObject();
					
					// Aplica o novo tipo de negociacao na nota
		    		CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			 		centralCabecalhoNota.inicializaNota(newCabVO);
			 		// The new payment type must be applied to the header before the financial
			 		// central is started from the new and old headers. The titles it computes
			 		// depend on that order.
			 		centralCabecalhoNota.alteraTipoNegociacao(newCabVO, oldCabVO, false, true);
			 		// Iniciar a central de financeiro
					CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
					centralFinanceiro.inicializaNota(newCabVO, oldCabVO);
					finCollection.addAll(centralFinanceiro.checarFinanceiro(true));
                    // adicionando o valor inicial da nota ao Body
                    BigDecimal vlrNotaInicial = (BigDecimal) JapeSession.getPropertyAsBigDecimal("br.com.meldaria.pdvweb.imposto.helper.vlrnota");
                    // The valor inicial comes from the session property when present; otherwise it
                    // falls back to VLRNOTA of the header after the payment type was applied.
                    Element valorInicialNotaElement = new Element("VLR_INICIAL_NOTA").addContent(vlrNotaInicial==null?newCabVO.asBigDecimal("VLRNOTA") .toString():vlrNotaInicial.toString());
                    ctx.getBodyElement().addContent(valorInicialNotaElement);
					throw SKError.registry(TSLevel.ERROR, "COM_E00862", new JapeSession.CanceledTransactionException()); // desfaz as alteracoes feitas para a simulacao
				}

			});
			
            // financeiros is the same collection as finCollection, so here it holds the titles
            // computed inside the cancelled transaction, not rows read from the database.
            final BigDecimal txSobreTotal = calculaTaxaJurosSobreTotal(financeiros, oldCabVO.asTimestamp("DTNEG"), txJuro, tpvVO);
            
			FinderWrapper finderParcelasPagamento = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{ codTipVenda });
			// Ordering by SEQUENCIA makes the first element the lowest sequence, which is the one
			// checked for an entrada below.
			finderParcelasPagamento.setOrderBy("SEQUENCIA");
			List<DynamicVO> parcelasPagamentoColl = (List) dwfEntityFacade.findByDynamicFinderAsVO(finderParcelasPagamento);			
			
			boolean temEntrada=false;
			if (!parcelasPagamentoColl.isEmpty()) {
				DynamicVO ppgVO = parcelasPagamentoColl.iterator().next();
				// There is an entrada only when that first installment has PRAZO exactly 0. A null
				// PRAZO counts as no entrada.
				if ((ppgVO.getProperty("PRAZO") != null) && (ppgVO.asInt("PRAZO")==0)) {
					temEntrada=true;
				}	
			}
			// Parcelas do tipo de negociacao indexadas pela sequencia
			
			Map<BigDecimal,DynamicVO> parcelasPagamentoMapBySequencia = new HashMap<BigDecimal, DynamicVO>();
			for (DynamicVO parcelaPagamentoVO : parcelasPagamentoColl) {
				parcelasPagamentoMapBySequencia.put(parcelaPagamentoVO.asBigDecimal("SEQUENCIA"), parcelaPagamentoVO);
			}
			
			for (DynamicVO finVO : financeiros) {
				
				 // Titles are matched to the negotiation's installments by SEQUENCIA.
				 DynamicVO parcelaPagamentoVO =  parcelasPagamentoMapBySequencia.get(finVO.asBigDecimal("SEQUENCIA"));
				 //obtendo o VO do tipo de titulo da parcela para utilizar o campo ALTERASIMULTPV e saber se permite ou nao a edicao
				 
				 ComercialUtils.DadosParcela dados = new ComercialUtils.DadosParcela();
				 dados.valor=finVO.asBigDecimal("VLRDESDOB");
				 dados.dtVenc=finVO.asTimestamp("DTVENC");
				 dadosParcelas.add(dados);
				 
					JapeWrapper tipoTituloDAO = JapeFactory.dao("TipoTitulo"); 
					DynamicVO tipoTituloVO =  tipoTituloDAO.findByPK(new Object[]{parcelaPagamentoVO.asBigDecimal("CODTIPTITPAD")});
					
					Element parcela = new Element("parcela");
					
					// Only the title with SEQUENCIA 1 is marked as entrada, and only when the
					// negotiation has one.
					XMLUtils.addContentElement(parcela, "ENTRADA",temEntrada && (finVO.asBigDecimal("SEQUENCIA").compareTo(BigDecimal.ONE) == 0)?"S":"N");
					
					XMLUtils.addContentElement(parcela, "DTVENC", df.format(finVO.asTimestamp("DTVENC")));
					
					XMLUtils.addContentElement(parcela, "CODTIPVENDA", codTipVenda);
			
					XMLUtils.addContentElement(parcela, "NUNOTA", (Object) finVO.getProperty("NUNOTA"));
					XMLUtils.addContentElement(parcela, "VALOR",  (Object) finVO.getProperty("VLRDESDOB"));
					XMLUtils.addContentElement(parcela, "PRAZO",  finVO.asBigDecimal("PRAZO"));
					XMLUtils.addContentElement(parcela, "PARCELA", parcelaPagamentoVO.asBigDecimal("SEQUENCIA"));
					XMLUtils.addContentElement(parcela, "CODTIPTIT", tipoTituloVO.asBigDecimal("CODTIPTIT"));
					XMLUtils.addContentElement(parcela, "DESCRTIPTIT", tipoTituloVO.asString("DESCRTIPTIT"));
					
					// With no ALTERASIMULTPV the installment is never editable. With the flag set,
					// code 0 is always editable, and a positive code follows the flag ("S" or "s"
					// gives S).
					if (tipoTituloVO.getProperty("ALTERASIMULTPV") == null){ 
						// parcela não permite altera codigo do tipo de titulo
						XMLUtils.addContentElement(parcela, "EDITAVEL", "N");
					} 					
					else {   
						if (tipoTituloVO.asBigDecimal("CODTIPTIT").compareTo(BigDecimal.ZERO) == 0){  
						   XMLUtils.addContentElement(parcela, "EDITAVEL", "S");
						}
						if (tipoTituloVO.asBigDecimal("CODTIPTIT").compareTo(BigDecimal.ZERO) > 0){  
							XMLUtils.addContentElement(parcela, "EDITAVEL", tipoTituloVO.asString("ALTERASIMULTPV").equalsIgnoreCase("S")?"S":"N");
						}  
					}
					
					// Worked example: VLRDESDOB 100.00 and txSobreTotal 0.05 give 100.00 + 5.00 =
					// 105.00. The result is rounded to 2 decimals, and a null VLRDESDOB counts as
					// zero.
					XMLUtils.addContentElement(parcela, "VALORLIQUIDO", BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("VLRDESDOB").add(finVO.asBigDecimalOrZero("VLRDESDOB").multiply(txSobreTotal)), 2));
					// DIGVENDA is searched as a substring of "1-3-5". For example "3" gives true
					// and "2" gives false.
					XMLUtils.addContentElement(parcela, "DIGITAVALOR", Boolean.valueOf("1-3-5".indexOf(parcelaPagamentoVO.asString("DIGVENDA")) > -1));
					
					parcelas.addContent(parcela);
				}
			
 
			XMLUtils.setAttibuteValue(parcelas, "prazoMedio", ComercialUtils.prazoMedio(cabVO, dadosParcelas));			
			ctx.getBodyElement().addContent(parcelas);
 
        } catch (Exception e) {
        	 MGEModelException.throwMe(e); 
        } finally {
			JapeSessionContext.removeProperty("br.com.meldaria.com.CentralCompraVenda");			 
            JapeSession.close(hnd);
            
        }
	}
}
