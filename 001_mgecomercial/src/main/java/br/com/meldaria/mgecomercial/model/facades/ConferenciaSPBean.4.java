package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.ImpressaoEtiquetaVolConferenciaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean
{
    private static String FORMACAO_VOLUMES_DETALHADA = "D";
    private SessionContext context;

    public void buscarVolumes( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal( param, "nuConf" );
            setNroVolumes( ctx.getBodyElement(), nuConf );
        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
        }
        finally
        {
            JapeSession.close( hnd );
        }
    }

    public void reaplicarCorte( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
            boolean finalizar = XMLUtils.getAttributeAsBoolean( param, "finalizar" );
            List notas = param.getChildren( "nota" );
            int qtdNotasFinalizadas = 0;
            int qtdCortes = 0;
            int qtdTotalNotas = notas.size();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            for( Iterator ite = notas.iterator(); ite.hasNext(); )
            {
                Element nota = (Element) ite.next();
                BigDecimal nuNota = XMLUtils.getContentAsBigDecimal( nota );
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota",
                        new Object[]{ nuNota } );
                // Every note must have a current conference; one missing note aborts the batch,
                // and the catch below rolls back changes already made for earlier notes.
                if( cabVO.getProperty( "NUCONFATUAL" ) == null )
                {
                    throw (Exception) SKError.registry(
                            TSLevel.ERROR,
                            "COM_E00010",
                            new Exception( String.format(
                                    "Não foi encontrada Conferência para o documento Nro. Único: %s",
                                    nuNota ) ) );
                }
                ConferenciaHelper helper = new ConferenciaHelper( cabVO );
                DynamicVO configConfVO = helper.getConfiguracaoConferencia();

                // qtdCortes counts notes whose cut update reported a change, not individual cut
                // items.
                if( helper.atualizaCorteItens() )
                    qtdCortes++;

                String status = helper.verificarConferenciaFinalizada();
                // With finalizar true, the conference is closed using whatever status was
                // computed, even if it is not "F".
                if( finalizar || "F".equals( status ) )
                {
                    PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey(
                            "CabecalhoConferencia",
                            new Object[]{ cabVO.asBigDecimal( "NUCONFATUAL" ) }
                    );
                    DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
                    conferenciaVO.setProperty( "STATUS", status );
                    conferenciaVO.setProperty( "DHFINCONF", TimeUtils.getNow() );
                    conferenciaVO.setProperty( "CODUSUCONF", ((AuthenticationInfo) ctx.getAutentication()).getUserID() );
                    conferenciaEntity.setValueObject( (EntityVO) conferenciaVO );
                    // The release is cancelled only when the conference happens at moment "F" and
                    // the status is finished.
                    if( ("F".equals( configConfVO.asString( "MOMENTOCONFERENCIA" ) )) && ("F".equals( status )) )
                        cancelarLiberacaoConferencia( nuNota );
                    qtdNotasFinalizadas++;
                }

            }

            XMLUtils.addAttributeElement( ctx.getBodyElement(), "qtdNotasFinalizadas", qtdNotasFinalizadas );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "qtdCortes", qtdCortes );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "qtdTotalNotas", qtdTotalNotas );
        }
        catch( Exception e )
        {
            // Unlike the other services, errors here roll back through the session context.
            SPBeanUtils.throwExceptionRollingBack( e, context );
        }
        finally
        {
            JapeSession.close( hnd );
        }
    }

    public void finalizarConferencia( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            // -1 lifts the finder row limit so finders in this session return every row.
            hnd.setFindersMaxRows( -1 );
            JapeSession.putProperty(
                    "DEBUG::DETALHAR_TEMPOS_NOTA",
                    Boolean.getBoolean( "debug.mostra.tempos.finalizacao.coferencia" )
            );

            // The session property is only set when the parameter is on; otherwise it stays
            // absent.
            if (MGECoreParameter.getParameterAsBoolean("nfe.inibir.processamento.apos.envio.lote.coferencia")) {
                JapeSession.putProperty("nfe.para.processamento.apos.envio.lote", true);
            }

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // nuConf is required here, while peso and qtdVol may be absent and pass through as
            // null.
            final BigDecimal nuConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf");
            final BigDecimal peso = XMLUtils.getAttributeAsBigDecimal( param, "peso" );
            final BigDecimal qtdVol = XMLUtils.getAttributeAsBigDecimal( param, "qtdVol" );
            final BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            final PersistentLocalEntity conferenciaEntity = dwfEntityFacade.findEntityByPrimaryKey(
                    "CabecalhoConferencia",
                    new Object[]{ nuConf }
            );
            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

            final BigDecimal nuNota = conferenciaVO.asBigDecimal( "NUNOTAORIG" );

            BigDecimal nuSeparacao = null;
            Collection<PersistentLocalEntity> separacoesNota = dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper(
                            "NotaSeparacao",
                            "this.NUNOTA = ? AND this.STATUSNOTA = 'N'",
                            new Object[]{ nuNota }
                    )
            );

            // Only the first separation with STATUSNOTA 'N' is used; any others are ignored.
            if( separacoesNota.size() > 0 ){
                PersistentLocalEntity separacaoEntity = separacoesNota.iterator().next();
                final DynamicVO notaSeparacaoVO = (DynamicVO) separacaoEntity.getValueObject();
                nuSeparacao = notaSeparacaoVO.asBigDecimal( "NUSEPARACAO" );
                final StringBuffer strMensagem = new StringBuffer();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        WmsHelper wmsHelper = new WmsHelper( codUsuLogado );
                        WmsHelper.CacheCenter.registryInstance( dwfEntityFacade );
                        WmsHelper.CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());
                        if( wmsHelper.processarRetornoSeparacaoCancelada( notaSeparacaoVO.asBigDecimal("NUSEPARACAO") ) )
                        {
                            strMensagem.append( "A separação " + notaSeparacaoVO.asBigDecimal("NUSEPARACAO") + " foi cancelada. Leve os produtos para o endereço de retorno." );
                        }
                    }
                });

                if( strMensagem.length() > 0 )
                {
                    XMLUtils.addAttributeElement( ctx.getBodyElement(), "mensagemWms", strMensagem.toString() );
                    // Stops finalization when the WMS separation was cancelled; the conference is
                    // left untouched and the client only receives the message.
                    return;
                }

            }

            ConferenciaHelper helper = new ConferenciaHelper( nuNota );
             // Status is computed once before any change and reused for the update, cut and
             // invoicing decisions below.
             final String status = helper.verificarConferenciaFinalizada();
            final DynamicVO configConfVO = helper.getConfiguracaoConferencia();

            long inicioFinalizacao = System.currentTimeMillis();
            // The volume count for DANFE printing is published as a session property only when
            // IMPDANFEVOL is "S".
            if( "S".equals(configConfVO.asString("IMPDANFEVOL")) )
            	JapeSession.putProperty("qtd.vol.impressao.danfe", qtdVol);

            // Identifier checking runs for any EXIGEIDENTIFPROD value other than "N", including
            // null.
            if( !("N".equals( configConfVO.asString("EXIGEIDENTIFPROD") ))  )
            {
                String group = "P.QTDIDENTIF * C.QTDCONF";
                if( ("U".equals( configConfVO.asString("EXIGEIDENTIFPROD") )) )
                    group = "C.QTDCONF";

                // busca produtos cuja quantidade de identificadores difere da exigida
                NativeSql ns = new NativeSql(dwfEntityFacade.getJdbcWrapper());
                ns.appendSql( " SELECT " )
                        .appendSql( " 	COUNT(1),I.NUCONF,I.SEQCONF,P.CODPROD,##GROUP##" )
                        .appendSql( " FROM " )
                        .appendSql( " 	TGFCOI2 C " )
                        .appendSql( " 	LEFT JOIN TGFIDPC I ON (C.NUCONF = I.NUCONF AND C.SEQCONF = I.SEQCONF) " )
                        .appendSql( " 	INNER JOIN TGFPRO  P ON (P.CODPROD = C.CODPROD) " )
                        .appendSql( " WHERE " )
                        .appendSql( " 	P.QTDIDENTIF > 0 AND " )
                        .appendSql( " 	nullValue(length(P.TIPOIDENTIF),0) > 0 AND " )
                        .appendSql( " 	C.NUCONF = :NUCONF " )
                        .appendSql( " GROUP BY " )
                        .appendSql( " 	I.NUCONF,I.SEQCONF,P.CODPROD,##GROUP## " )
                        .appendSql( " HAVING " )
                        .appendSql( " 	  COUNT(1) <> ##GROUP## ");

                // Both ##GROUP## placeholders (select/group list and HAVING) are replaced with the
                // same expression, so the count of identifiers is compared against either
                // QTDIDENTIF times the conferred quantity or, for mode "U", the conferred quantity
                // alone. Example: QTDIDENTIF 2 and QTDCONF 3 expects 6 identifiers.
                StringUtils.replaceString( "##GROUP##",group, ns.getSqlBuf(),true );

                ns.setNamedParameter( "NUCONF", conferenciaVO.asBigDecimal( "NUCONF" ) );
                ResultSet rs = ns.executeQuery();
                // Any returned row fails the whole finalization; only the first mismatched product
                // is named.
                if( rs.next() )
                {

                    throw (Exception) SKError.registry(TSLevel.ERROR,"COM_E00011",
                            new Exception(String.format("A quantidade de identificadores informados para o produto %d não é compativel com sua configuração.",rs.getInt("CODPROD"))));
                }
            }

            if( FORMACAO_VOLUMES_DETALHADA.equals( configConfVO.asString("FORMACAOVOLUMES" ) ) )
            {
                helper.validarDiferencaEntreProdutosEVolume();
                if( "F".equals( status ) && ctx.clientEventIsRegistered( "client.event.produtos.excluidos.conferencia" ) )
                {
                    Element produtosExcluidosConf = helper.getProdutosExcluidosConferencia();
                    if( produtosExcluidosConf.getChildren().size() > 0 )
                    {
                        ctx.addClientEvent( "client.event.produtos.excluidos.conferencia", produtosExcluidosConf );
                        // Returns without finalizing so the client can confirm the excluded
                        // products first; this only happens when the client registered the event
                        // and there is at least one excluded product.
                        return;
                    }
                }
            }

            if ( "X".equals( configConfVO.asString("PRODUTOSFORAPED" ) ) && ctx.clientEventIsRegistered("fila.conferencia.client.event.produtos.divergentes") )
            {
                JdbcWrapper jdbc = null;
                try
                {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();
                    Collection<ConferenciaHelper.ProdutoDivergente> listaProdutosDivergentesRegistrados =
                            helper.getListaProdutosDivergentesRegistrados(jdbc);
                    if( listaProdutosDivergentesRegistrados != null && listaProdutosDivergentesRegistrados.size() > 0 )
                    {
                        ctx.addClientEvent("fila.conferencia.client.event.produtos.divergentes", null);
                        // Same pattern: divergent products registered for this conference halt
                        // finalization and signal the client, which is expected to call again.
                        return;
                    }
                }
                finally
                {
                    JdbcWrapper.closeSession( jdbc );
                }
            }

            // Divergent-product records for this conference are removed in their own transaction
            // before the status update, so they are already gone even if the next block fails.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    FinderWrapper findProdutoDivergente = new FinderWrapper(
                            "ProdutoDivergente",
                            " this.NUCONF = ?"
                    );
                    findProdutoDivergente.setFinderArguments( new Object[]{nuConf} );
                    dwfEntityFacade.removeByCriteria( findProdutoDivergente );
                }
            });

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbcWrapper = null;
                    try
                    {
                        jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        conferenciaVO.setProperty( "STATUS", status );
                        conferenciaVO.setProperty( "DHFINCONF", TimeUtils.getNow() );
                        conferenciaVO.setProperty( "CODUSUCONF", ((AuthenticationInfo) ctx.getAutentication()).getUserID() );
                        conferenciaEntity.setValueObject( (EntityVO) conferenciaVO );

                        if( "F".equals( status ) ) {
                            // Cuts are recalculated only on a finished ("F") status, before the
                            // note weight and volumes are updated from the request values.
                            helper.atualizaCorteItens();
                            if (FORMACAO_VOLUMES_DETALHADA.equals(configConfVO.asString("FORMACAOVOLUMES"))) {
                                atualizarQtdVolumesDetalhada(nuConf);
                            }
                            helper.atualizaPesoVolNota( nuNota, nuConf, peso, qtdVol);
                        }

                        // With MOMENTOCONFERENCIA "F" the release is cancelled regardless of
                        // status, unlike reaplicarCorte, which also requires status "F".
                        if( ("F".equals(configConfVO.asString("MOMENTOCONFERENCIA")) ) )
                            cancelarLiberacaoConferencia( conferenciaVO.asBigDecimal("NUNOTAORIG") );
                    } finally {
                        JdbcWrapper.closeSession( jdbcWrapper );
                    }
                }
            });
            if( JapeSession.getPropertyAsBoolean("DEBUG::DETALHAR_TEMPOS_NOTA",false) )
                System.out.println(String.format("NUNOTA[%s] - Finalização conferência: %s ms ",nuNota,(System.currentTimeMillis() - inicioFinalizacao)));

            if( "F".equals( status ) )
            {
                //ajustando números de série
                ControleSerieHelper.ajustarSerieProduto(configConfVO, conferenciaVO, nuNota);

                if( nuSeparacao != null )
                {
                    PersistentLocalEntity persistent = dwfEntityFacade.findEntityByPrimaryKey("Separacao", nuSeparacao);
                    final DynamicVO separacaoVO = (DynamicVO) persistent.getValueObject();
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");
                            Collection<DynamicVO> itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(
                                    new FinderWrapper(
                                            "ItemTarefa",
                                            "this.NUTAREFA = ?",
                                            new Object[]{nuTarefa}
                                    )
                            );
                            //Primeiro vamos subtrair os estoque dos endereços onde houve à picagem
                            if( MgeWmsSPListener.produtosAtualizadosPorEndereco.get() == null )
                                MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

                            for( DynamicVO itemTarefaVO : itensTarefas )
                            {
                                // The cache center is re-registered on every item so the stock
                                // updater uses this facade and its current JDBC wrapper.
                                WmsHelper.CacheCenter.registryInstance( dwfEntityFacade );
                                WmsHelper.CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());
                                WmsHelper.AtualizadorEstoque atualizador = WmsHelper.CacheCenter.getInstance().getAtualizadorEstoque();
                                WmsHelper.EstoqueEnderecoPK estoquePK = WmsHelper.EstoqueEnderecoPK.montaPorEndDestino( itemTarefaVO );
                                // The updater is shared from the cache, so it is reset before each
                                // item to avoid carrying the previous item's key and quantities.
                                atualizador.reset();
                                atualizador.setPK( estoquePK );
                                atualizador.setEstoque( itemTarefaVO.asBigDecimalOrZero("QTDDEST") );
                                atualizador.setEstVolPad( itemTarefaVO.asBigDecimalOrZero("QTDVOLPAD") );
                                atualizador.subtrairEstoque();
                            }

                            // Separation situation 6 is set together with the user after the
                            // picked stock has been subtracted, inside the same transaction.
                            separacaoVO.setProperty( "SITUACAO", BigDecimal.valueOf( 6 ) );
                            separacaoVO.setProperty( "CODUSU", codUsuLogado);
                            persistent.setValueObject( (EntityVO) separacaoVO );
                        }
                    });
                }

                // Invoicing takes precedence; labels are printed here only when invoicing at
                // completion is off.
                if( "S".equals( configConfVO.asString("FATAOCONCLUIR") ) )
                {
                    faturar( ctx, hnd, nuNota, nuConf, configConfVO );
                }
                else
                if( "S".equals(configConfVO.asString("IMPREETIQUETAS")) )
                {
                    setImpressoesEtiqueta(ctx, hnd, nuConf);
                }
            }
            else
            {
                // A non-finished status returns cut and recount permissions instead of invoicing.
                setPermissoesCorteRecontagem( ctx, helper );
            }

            String procedimentoDeCorte = helper.getProcedimentoDeCorte();
            String gerarPedComplementar = helper.getGerarPedComplementar();

            XMLUtils.addAttributeElement( ctx.getBodyElement(), "procedimentoDeCorte", procedimentoDeCorte );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "gerarPedidoComplementar", gerarPedComplementar );
            XMLUtils.addAttributeElement( ctx.getBodyElement(), "status", status );

        }
        catch( Exception e )
        {
            MGEModelException.throwMe( e );
        } finally
        {
            JapeSession.close( hnd );
        }
    }

    private void atualizarQtdVolumesDetalhada(BigDecimal nuConf) throws Exception {
        ConferenciaHelper.atualizarQtdVolumesDetalhada(nuConf);
    }

    private void setImpressoesEtiqueta(ServiceContext ctx, JapeSession.SessionHandle hnd, final BigDecimal nuConf) throws Exception{
        final ImpressaoEtiquetaVolConferenciaHelper impEtiqHelper = new ImpressaoEtiquetaVolConferenciaHelper();
        impEtiqHelper.setConf(nuConf);
        impEtiqHelper.setTipoImpressao("E");

        hnd.execWithTX(new JapeSession.TXBlock() {
            public void doWithTx() throws Exception {
                try {
                    impEtiqHelper.imprimir();
                    if (impEtiqHelper.hasImpressoesPendentes()) {
                        Element impressoes = ctx.getBodyElement().getChild("impressoes");
                        if (impressoes == null) {
                            ctx.getBodyElement().addContent(impEtiqHelper.getImpressoesSolicitadasElement());
                        } else {
                            List<Element> impressaoList = impEtiqHelper.getImpressoesSolicitadasElement().getChildren("impressao");
                            List<Element> newListImpressoes = new ArrayList<>();

                            for (Element impre : impressaoList) {
                                newListImpressoes.add(impre);
                            }

                            // Copied into a separate list first because detach() removes each
                            // element from the source parent; moving elements while iterating the
                            // live child list of that parent would disturb the iteration.
                            for (Element impre : newListImpressoes) {
                                impressoes.addContent(impre.detach());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Label-printing failures are swallowed here so they do not roll back the
                    // finalization; the message is returned to the client in the
                    // erroImpressaoEtiquetas attribute instead.
                    e.printStackTrace();
                    ctx.getBodyElement().setAttribute("erroImpressaoEtiquetas", e.getMessage());
                }
            }
        });
    }
}
