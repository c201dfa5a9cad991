package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean for three flows: checks before sending a note to WMS receiving under SNCM serial
 * tracking of medicines, storing CMC7 cheque data, and recalculating PIS/COFINS for a batch of
 * notes.
 */
public class CACSPBean implements SessionBean
{

	/**
	 * Returns without checking anything unless both the global parameter and the company's
	 * WMSRASTSERMED flag are on. Product settings are checked before the confirmation step, so a
	 * misconfigured product fails with COM_E00792 before the user is asked to confirm.
	 */
	public void validarEnvioNotaParaRecebimento( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			// -1 lifts the finder row limit so every item of the note is read.
			hnd.setFindersMaxRows( -1 );
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsElement = XMLUtils.getChild( ctx.getRequestBody(), "params" );
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal( paramsElement, "codEmpresaDoca" );
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal( paramsElement, "nuNota" );

			boolean wmsRastMedSer = MGECoreParameter.getParameterAsBoolean( "mgewms.rastreabilidade.medicamentos.por.serie" );

			if( !wmsRastMedSer )
				return;

			// Any value other than "S", including null, skips the validation for this company.
			boolean isEnabledWmsRastSerMed = "S".equals( NativeSql.getString( "WMSRASTSERMED", "TGFEMP", " CODEMP = " + codEmp ) );
			if( !isEnabledWmsRastSerMed )
				return;

			validaItensProdutosRastreadosSeTemLoteMaisDtValidade( dwfEntityFacade, nuNota );

			validaConfirmacaoEnvioRecebimento( dwfEntityFacade, nuNota, ctx.getRequestBody() );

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

	/**
	 * Notes with a row in ImportacaoXMLS pass. Otherwise, if even one item's product is
	 * serial-tracked, the client is asked to confirm and the service is cancelled.
	 */
	private void validaConfirmacaoEnvioRecebimento( EntityFacade dwfEntityFacade, BigDecimal nuNota, Element requestBody ) throws Exception
	{
		// caso seja cabeçalho gerado por XML não valida itens rastreados
		Collection<DynamicVO> registrosImportadosXMLS = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "ImportacaoXMLS", "this.NUNOTA = ?", new Object[] { nuNota } ) );
		boolean notaImportadaEmRegistroTGWXMLS = !registrosImportadosXMLS.isEmpty();
		if( !notaImportadaEmRegistroTGWXMLS )
		{
			// necessário validar a nota se possui medicamento vinculado
			BigDecimal qtdeItensRastreadosPorSerieDeMedicamentos = getCountItensRastreadosPorSerieMedicamentosNaNota( dwfEntityFacade, nuNota );
			if( qtdeItensRastreadosPorSerieDeMedicamentos.doubleValue() > 0 )
			{
				// The event carries the original request body so the client can repeat the same
				// call once the user confirms.
				ServiceContext.getCurrent().addClientEvent( "br.com.meldaria.mgecom.enviar.recebimento.wms.sncm", requestBody );

				throw SKError.registry( TSLevel.ERROR, "COM_E00791", new ServiceCanceledException() );
			}
		}

	}

	/**
	 * A tracked product must use lot control (TIPCONTEST "L"), a positive SHELFLIFE and a
	 * TIPCONTESTWMS other than "N". The LinkedHashSet keeps each code once, in first-seen order,
	 * so items of products 10, 20, 10 all failing list 10 and 20.
	 */
	private void validaItensProdutosRastreadosSeTemLoteMaisDtValidade( EntityFacade dwfEntityFacade, BigDecimal nuNota ) throws Exception
	{

		Collection<DynamicVO> itensNota = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "ItemNota", "this.NUNOTA = ?", new Object[] { nuNota } ) );

		Set<BigDecimal> codProds = new LinkedHashSet<BigDecimal>();

		DynamicVO produtoVO;
		for( DynamicVO itemNota : itensNota )
		{
			produtoVO = (DynamicVO) itemNota.asDymamicVO( "Produto" );
			if( produtoVO.asBoolean( "WMSPRODRASTSERMED" ) )
			{
				// produto rastreado exige controle por lote, shelflife positivo e controle no WMS
				if( !"L".equals( produtoVO.asString( "TIPCONTEST" ) ) || produtoVO.asInt( "SHELFLIFE" ) <= 0 || "N".equals( produtoVO.asString( "TIPCONTESTWMS" ) ) )
					codProds.add( produtoVO.asBigDecimal( "CODPROD" ) );
			}
		}

		if( !codProds.isEmpty() )
			throw SKError.registry( TSLevel.ERROR, "COM_E00792", new Exception(
					new StringBuilder().append( "Envio para o WMS não pode ser realizado. Os itens abaixo, possuem configuração para controle por SNCM, rever configurações de controle adicional e shelflife: \n\n" ).append( "Cód. Produto(s): " )
							.append( StringUtils.getCollectionCommaSeparated( codProds ) ).toString() ) );

	}

	/**
	 * Counts the note's items whose product has WMSPRODRASTSERMED = 'S'. Returns zero when the
	 * query yields no row.
	 */
	private BigDecimal getCountItensRastreadosPorSerieMedicamentosNaNota( EntityFacade dwfEntityFacade, BigDecimal nuNota ) throws Exception
	{
		StringBuffer query = new StringBuffer();

		query.append( " SELECT" );
		query.append( "	COUNT(*)" );
		query.append( " FROM " );
		query.append( "	TGFITE ITE" );
		query.append( " INNER JOIN" );
		query.append( "  TGFPRO PRO" );
		query.append( " ON ITE.CODPROD = PRO.CODPROD" );
		query.append( " WHERE" );
		query.append( "	ITE.NUNOTA = :NUNOTA" );
		query.append( " AND PRO.WMSPRODRASTSERMED = 'S'" );

		NativeSql queTotServSql = new NativeSql( dwfEntityFacade.getJdbcWrapper() );
		queTotServSql.appendSql( query.toString() );
		queTotServSql.setNamedParameter( "NUNOTA", nuNota );

		ResultSet rs = queTotServSql.executeQuery();
		if( rs.next() )
		{
			return rs.getBigDecimal( 1 );
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Upserts ContaCliente by bank, agency and account, then copies the same cheque data onto the
	 * Financeiro row of finVO.
	 */
	private void cmc7( EntityFacade dwf, Element requestBodyElement, BigDecimal banco, DynamicVO finVO ) throws Exception, PersistenceException, MGEModelException
	{
		String agencia = XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "AGENCIA_CMC7" );
		// The account is normalised with the bank's CMC7 position before the lookup, so the lookup
		// key and the stored value match.
		String conta = FinanceiroUtils.getStrConta( XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "CONTA_CMC7" ), FinanceiroUtils.getPosCtaCmc7( banco ) );
		String nomeEmitente = XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "NOMEEMITENTE_CMC7" );
		String cgc_cpf = XMLUtils.getAttributeAsString( requestBodyElement.getChild( "nota" ), "CGC_CPF_CMC7" );
		BigDecimal vlrCheque = XMLUtils.getAttributeAsBigDecimal( requestBodyElement.getChild( "nota" ), "VLRCHEQUE" );
		try
		{
			PersistentLocalEntity persistenteLocalEntity = dwf.findEntityByPrimaryKey( "ContaCliente", new Object[] { banco, agencia, conta } );
			DynamicVO vo = (DynamicVO) persistenteLocalEntity.getValueObject();

			vo.setProperty( "CGC_CPF", cgc_cpf );
			vo.setProperty( "NOMEEMITENTE", nomeEmitente );
			persistenteLocalEntity.setValueObject( (EntityVO) vo );
		}
		catch( FinderException f )
		{
			DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance( "ContaCliente" );
			vo.setProperty( "CODBCO", banco );
			vo.setProperty( "AGENCIA", agencia );
			vo.setProperty( "CONTA", conta );
			vo.setProperty( "CGC_CPF", cgc_cpf );
			vo.setProperty( "NOMEEMITENTE", nomeEmitente );

			dwf.createEntity( "ContaCliente", (EntityVO) vo );
		}
		try
		{
			JapeWrapper financeiroDAO = JapeFactory.dao( "Financeiro" );

			financeiroDAO.prepareToUpdateByPK( new Object[] { finVO.asBigDecimal( "NUFIN" ) } ).set( "CODBCO_CMC7", banco ).set( "AGENCIA_CMC7", agencia ).set( "CONTA_CMC7", conta ).set( "CGC_CPF_CMC7", cgc_cpf ).set( "NOMEEMITENTE_CMC7", nomeEmitente ).set( "VLRCHEQUE", vlrCheque ).update();

		}
		catch( Exception e )
		{
			MGEModelException.throwMe( e );
		}
	}

	/**
	 * Recalculates PIS/COFINS for the listed notes and returns a summary of which notes were
	 * recalculated and which were not.
	 */
	public void recalcularPisCofins( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queNotas = null;
		NativeSql queNotasConfirmacao = null;
		ResultSet rs = null;
		String RECALCULA_PIS_COFINS = "br.com.meldaria.comercial.recalcula.pis.cofins";

		final ResumoRecalcPisCofins resumo = new ResumoRecalcPisCofins();
		resumo.iniciar();

		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows( -1 );

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element notasElem = (Element) XMLUtils.getRequiredChild( ctx.getRequestBody(), "notasRecalcular" ).detach();
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection( notasElem, "notas" );
			Boolean isRecalculaPisCofins = XMLUtils.getContentChildAsBoolean( notasElem, "isRecalculaPisCofins" );
			String telaRequisicao = XMLUtils.getContentChildAsString( notasElem, "telaRequisicao" );

			// False means the user has not confirmed yet. If the confirmation query finds any row,
			// the client gets the event and the call is cancelled.
			if( !isRecalculaPisCofins )
			{
				if( validaConfirmacaoPisCofins( notas, jdbcWrapper ) )
				{
					ServiceContext.getCurrent().addClientEvent( RECALCULA_PIS_COFINS, null );
					throw SKError.registry( TSLevel.ERROR, "COM_E00879", new ServiceCanceledException() );
				}
			}

			queNotas = new NativeSql( jdbcWrapper );
			queNotas.loadSql( getClass(), "queNotasRecalcPisCofins.sql" );
			// Fills the placeholder with " AND C.NUNOTA IN (...)" so only the requested notes are
			// read.
			StringUtils.replaceString( "/*${NOTAS}*/", "" + String.format( " AND %s", SQLUtils.buildINClauseByValues( "C.NUNOTA", notas ) ), queNotas.getSqlBuf(), true );

			try
			{
				rs = queNotas.executeQuery();
				resumo.setTelaRequisicao( telaRequisicao );
				while( rs.next() )
				{

					final BigDecimal nuNota = rs.getBigDecimal( "NUNOTA" );
					final boolean contabilizado = "S".equals( rs.getString( "CONTABILIZADO" ) );
					Timestamp dtInicial = XMLUtils.getAttributeAsTimestamp( notasElem, "DTNEG" );

					// Each note runs in its own transaction. On failure, the note and its message
					// are recorded in the summary before the transaction is cancelled.
					hnd.execWithTX( new JapeSession.TXBlock()
					{
						@Override
						public void doWithTx() throws Exception
						{
							try
							{
								PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey( "CabecalhoNota", new Object[] { nuNota } );
								DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

								if( contabilizado )
								{
									// Notes already posted to accounting are rejected before any
									// tax is touched.
									throw SKError.registry( TSLevel.ERROR, "COM_E00882", new Exception( String.format( "Reclculo no efetuado. O documento de nmero nico %s j foi contabilizado, no pode ser alterado.", nuNota ) ) );
								}

								if( cabVO.asString( "STATUSNFE" ) != null )
								{
									// Applies only to NF-e notes with a status. The status must
									// appear in the listed string.
									if( ComercialUtils.ehNFE( cabVO ) && "M-R-V-A-E-I-S".indexOf( cabVO.asString( "STATUSNFE" ) ) == -1 )
									{
										throw SKError.registry( TSLevel.ERROR, "COM_E00881", new Exception( String.format( "Reclculo no efetuado. O Status NF-e do documento de nmero nico %s no permite reclculo.", nuNota ) ) );
									}
								}

								if( cabVO.asString( "STATUSNFSE" ) != null )
								{
									if( ComercialUtils.ehNFSE( cabVO ) && "N-R-V-A-E-I".indexOf( cabVO.asString( "STATUSNFSE" ) ) == -1 )
									{
										throw SKError.registry( TSLevel.ERROR, "COM_E00880", new Exception( String.format( "Reclculo no efetuado. O Status NFS-e do documento de nmero nico %s no permite reclculo.", nuNota ) ) );
									}
								}

								// PIS and COFINS are calculated before the proportional step.
								ImpostosHelpper helper = new ImpostosHelpper();
								helper.referenciarNota( cabVO, cabEntity );
								helper.calcularPIS();
								helper.calcularCOFINS();
								helper.calcularImpostosProporcional();
								resumo.addDocRecalculado( nuNota );
							}
							catch( Exception e )
							{
								// A null message is replaced so every failed note has text in the
								// summary.
								String msg = e.getMessage();
								if( msg == null )
								{
									msg = "Reclculo no efetuado.";
								}
								resumo.addDocNaoRecalculado( nuNota, msg );
								throw SKError.registry( TSLevel.ERROR, "COM_E00207", new JapeSession.CanceledTransactionException() );
							}
						}
					} );

				}
				// finaliza gerando o resumo do processamento!
				resumo.finalizar();
				ctx.getBodyElement().addContent( resumo.buildResumoElement() );

			}
			finally
			{
				JdbcUtils.closeResultSet( rs );
			}

		}
		catch( Exception e )
		{
			// A cancellation is recognised by its text and raised again as COM_E00879. This keeps
			// the client's confirmation flow instead of treating it as a failure and rolling back.
			if( e.toString().contains( "ServiceCanceledException" ) )
			{
				throw SKError.registry( TSLevel.ERROR, "COM_E00879", new ServiceCanceledException() );
			}
			throwsMGEExceptionRollingBack( e );

		}

		finally
		{
			NativeSql.releaseResources( queNotas );
			JdbcWrapper.closeSession( jdbcWrapper );
			JapeSession.close( hnd );
		}
	}

	/**
	 * Outcome of one recalculation run. Sets make a repeated note appear once, and their output
	 * order is not defined.
	 */
	private static class ResumoRecalcPisCofins
	{
		Set<BigDecimal> docsRecalculados = new HashSet<BigDecimal>();
		Set<BigDecimal> docsNaoRecalculados = new HashSet<BigDecimal>();
		Map<BigDecimal, String> erroPorDoc = new HashMap<BigDecimal, String>();
		String telaRequisicao;

		private java.sql.Timestamp inicio;
		private java.sql.Timestamp fim;

		void addDocRecalculado( BigDecimal nuNota )
		{
			docsRecalculados.add( nuNota );
		}

		void cleanDocs()
		{
			docsRecalculados.clear();
			docsNaoRecalculados.clear();
			erroPorDoc.clear();
		}

		void addDocNaoRecalculado( BigDecimal nuNota, String msgErro )
		{
			docsNaoRecalculados.add( nuNota );
			erroPorDoc.put( nuNota, msgErro );
		}

		void setTelaRequisicao( String telaRequisicao )
		{
			this.telaRequisicao = telaRequisicao;
		}

		Element buildResumoElement()
		{
			Element resumoElem = new Element( "resumo" );

			Element docRecalculadoElem = new Element( "docRecalculadoElem" );
			for( BigDecimal docRecalculado : docsRecalculados )
			{
				Element nota = new Element( "nota" );
				XMLUtils.addAttributeElement( nota, "nuNota", docRecalculado );
				docRecalculadoElem.addContent( nota );
			}
			resumoElem.addContent( docRecalculadoElem );

			Element docNaoRecalculadosElem = new Element( "docNaoRecalculadoElem" );
			for( BigDecimal docNaoRecalculado : docsNaoRecalculados )
			{
				Element nota = new Element( "nota" );
				XMLUtils.addAttributeElement( nota, "nuNota", docNaoRecalculado );
				docNaoRecalculadosElem.addContent( nota );
			}
			resumoElem.addContent( docNaoRecalculadosElem );

			Element erroDoc = new Element( "erroPorDoc" );
			for( BigDecimal nuNota : erroPorDoc.keySet() )
			{
				Element erro = new Element( "erro" );
				XMLUtils.addAttributeElement( erro, "nuNota", nuNota );
				XMLUtils.addAttributeElement( erro, "msgErro", erroPorDoc.get( nuNota ) );
				erroDoc.addContent( erro );
			}
			resumoElem.addContent( erroDoc );

			// The cast applies to the milliseconds before dividing. For example, 2500 ms gives "2
			// (seg)", and 800 ms gives 0 seconds, so it reports "800 (ms)".
			int tempoTotalProc = (int) getTempoTotalMilis() / 1000;
			XMLUtils.addAttributeElement( resumoElem, "tempoProc", tempoTotalProc > 0 ? tempoTotalProc + " (seg)" : getTempoTotalMilis() + " (ms)" );
			resumoElem.addContent( telaRequisicao );

			return resumoElem;
		}

		void iniciar()
		{
			inicio = TimeUtils.getNow();
		}

		void finalizar()
		{
			fim = TimeUtils.getNow();
		}

		long getTempoTotalMilis()
		{
			// Zero until both iniciar and finalizar have run.
			if( inicio != null && fim != null )
				return fim.getTime() - inicio.getTime();
			return 0;
		}
	}

	/**
	 * Returns true when the query finds at least one row for the given notes. Query errors are
	 * only printed and give false, so the recalculation then proceeds without asking.
	 */
	private Boolean validaConfirmacaoPisCofins( Collection<BigDecimal> notas, JdbcWrapper jdbcWrapper )
	{
		NativeSql queNotasConfirmacao = null;
		ResultSet rs = null;

		try
		{
			queNotasConfirmacao = new NativeSql( jdbcWrapper );
			queNotasConfirmacao.loadSql( getClass(), "queNotasConfirmaRecalcPisCofins.sql" );
			StringUtils.replaceString( "/*${NOTAS}*/", String.format( SQLUtils.buildINClauseByValues( "AND NUNOTA", notas ) ), queNotasConfirmacao.getSqlBuf(), true );

			rs = queNotasConfirmacao.executeQuery();
			if( rs.next() )
				return true;

		}

		catch( Exception e )
		{
			e.getMessage();
			e.printStackTrace();
		}

		finally
		{
			JdbcUtils.closeResultSet( rs );
		}

		return false;
	}

	public interface StatusNota
	{
		public static final String ATENDIMENTO = "A";
		public static final String PENDENTE = "P";
		public static final String LIBERADA = "L";
	}

}
