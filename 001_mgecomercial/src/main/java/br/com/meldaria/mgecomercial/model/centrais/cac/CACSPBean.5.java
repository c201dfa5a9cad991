package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.JuncaoVendaTrocaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ControleLoteHelper;
import br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper;
import br.com.meldaria.modelcore.comercial.util.LoteInfoUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class CACSPBean implements SessionBean
{
	private SessionContext context;

	// Método que salva informações adicionais do lote...
	@SuppressWarnings ( "unchecked" )
	public void salvarInformacoesLote ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();
			// Accepts either several INFOLOTE under ITENSLOTE or a single INFOLOTE directly in the
			// body; the single one is wrapped in a list so the loop below treats both alike.
			Element itensLoteElem = XMLUtils.getChild ( sctx.getRequestBody (), "ITENSLOTE" );
			List<Element> lst = null;
			if ( itensLoteElem != null )
			{
				lst = itensLoteElem.getChildren ( "INFOLOTE" );
			}
			else
			{
				Element infoLote = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "INFOLOTE" );
				if ( infoLote != null )
				{
					lst = new ArrayList <> ();
					lst.add ( infoLote );
				}
			}

			for ( Element infoLoteElem : lst )
			{
				Timestamp dataFabricacao = XMLUtils.getAttributeAsTimestamp ( infoLoteElem, "DTFABRICACAO" );
				Timestamp dataValidade = XMLUtils.getAttributeAsTimestamp ( infoLoteElem, "DTVALID" );
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal ( infoLoteElem, "NUNOTA" );
				BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal ( infoLoteElem, "SEQUENCIA" );
				DynamicVO itemVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "ItemNota", new Object[]{nuNota, sequencia} );
				// Codemp + codprod + local + controle
				LoteInfoUtil.EstoqueLoteInfo loteInfo = new LoteInfoUtil.EstoqueLoteInfo ( itemVO.asBigDecimal ( "CODEMP" ), itemVO.asBigDecimal ( "CODPROD" ), itemVO.asBigDecimal ( "CODLOCALORIG" ), itemVO.asString ( "CONTROLE" ) );
				// The batch status comes from the note item, not from the request.
				loteInfo.setStatusLote ( itemVO.asString ( "STATUSLOTE" ) );
				Element camposElem = XMLUtils.getChild ( infoLoteElem, "CAMPOS" );
				// Informações adicionais do lote
				for ( Element campoElem : camposElem.getChildren () )
				{
					String nomeCampo = XMLUtils.getRequiredContentChildAsString ( campoElem, "NOME" );
					String valorCampo = XMLUtils.getRequiredContentChildAsString ( campoElem, "VALOR" );
					loteInfo.putInformacaoAdicional ( nomeCampo, valorCampo );
				}

				// Checa se data de validade é menor do que data sistema.
				if ( ( dataValidade != null ) && ( dataValidade.getTime () < System.currentTimeMillis () ) )
				{
					DynamicVO cabVO = itemVO.asDymamicVO ( "CabecalhoNota" );
					// Only a TIPMOV of "E" may carry an expired date without the parameter; every
					// other movement needs com.permite.produto.vencido to be true.
					if ( ( !"E".equals ( cabVO.asString ( "TIPMOV" ) ) ) && ( !( Boolean ) MGECoreParameter.getParameter ( "com.permite.produto.vencido" ) ) )
					{
						throw ( MGEModelException ) SKError.registry ( TSLevel.ERROR, "COM_E00200", new MGEModelException ( "Data de Validade não pode ser menor que data do sistema." ) );
					}
				}

				// Compared against the current instant, so a manufacturing date later today is
				// rejected even if the calendar day is today.
				if ( ( dataFabricacao != null ) && ( dataFabricacao.getTime () > System.currentTimeMillis () ) )
				{
					throw ( MGEModelException ) SKError.registry ( TSLevel.ERROR, "COM_E00201", new MGEModelException ( "Data de Fabricação não pode ser maior que data do sistema." ) );
				}

				// Sem data de validade, bloqueia quando a TOP da nota adia a atualização de estoque.
				if ( dataValidade == null && MGECoreParameter.getParameterAsBoolean ( "com.utiliza.validade.lote" ) )
				{
					// The join on DHALTER = DHTIPOPER picks the TOP row whose DHALTER matches the
					// note's DHTIPOPER, not simply any row for the same CODTIPOPER.
					Boolean adiarAtualEst = "S".equals ( NativeSql.getColumnValue ( "ADIARATUALEST", "TGFTOP T, TGFCAB C", "T.CODTIPOPER=C.CODTIPOPER AND T.DHALTER=C.DHTIPOPER AND NUNOTA=?", new Object[]{nuNota}, dwfFacade.getJdbcWrapper () ) );
					if ( adiarAtualEst )
					{
						throw ( MGEModelException ) SKError.registry ( TSLevel.ERROR, "COM_E00202", new MGEModelException ( "Não é possível salvar informações de controle adicional sem informar Data de Validade quando a TOP adia atualização de estoque para confirmação." ) );
					}
				}

				ControleLoteHelper controleLote = new ControleLoteHelper ( loteInfo );
				controleLote.salvarValidadeEstoque ( dataValidade, dwfFacade );
				controleLote.salvarFabricacaoEstoque ( dataFabricacao, dwfFacade );

				// Trata estoque de terceiro se na nota tiver parceiro
				if ( ( "T".equals ( itemVO.asString ( "ATUALESTTERC" ) ) ) && ( BigDecimalUtil.getValueOrZero ( itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" ) ).doubleValue () != 0.0D ) )
				{
					// loteInfo is switched in place to the partner and type "T" before the second
					// pair of saves, so the same dates are written again under the third-party
					// stock key.
					loteInfo.setCodParc ( itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" ) );
					loteInfo.setTipoEstoque ( "T" );
					controleLote.salvarValidadeEstoque ( dataValidade, dwfFacade );
					controleLote.salvarFabricacaoEstoque ( dataFabricacao, dwfFacade );
				}

				// Runs once per item, after both stock saves, so for third-party items loteInfo
				// already carries the partner and type "T" here.
				LoteInfoUtil.salvarLoteInfo ( loteInfo, dwfFacade );
			}
		}
		catch ( Exception th )
		{
			throwsMGEExceptionRollingBack ( th );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	// Método que traz informações adicionais do lote.
	public void carregarInformacoesLote ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();
			Element itemElem = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "ITEM" );
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal ( itemElem, "NUNOTA" );
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal ( itemElem, "SEQUENCIA" );
			DynamicVO itemVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "ItemNota", new Object[]{nuNota, sequencia} );
			BigDecimal codProd = itemVO.asBigDecimal ( "CODPROD" );
			BigDecimal codEmp = itemVO.asBigDecimal ( "CODEMP" );
			BigDecimal codLocal = itemVO.asBigDecimal ( "CODLOCALORIG" );
			String controle = itemVO.asString ( "CONTROLE" );
			// The first lookup always tries own stock: partner zero and type "P".
			BigDecimal codParc = BigDecimal.ZERO;
			String tipo = "P";
			Element infoElem = new Element ( "INFOLOTE" );
			Timestamp dtVal = null;
			Timestamp dtFab = null;
			DynamicVO estoqueVO = null;

			try
			{
				estoqueVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "Estoque", new Object[]{codEmp, codProd, codLocal, controle, codParc, tipo} );
			}
			catch ( FinderException notFound )
			{
				if ( ( "T".equals ( itemVO.asString ( "ATUALESTTERC" ) ) ) && ( BigDecimalUtil.getValueOrZero ( itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" ) ).doubleValue () != 0.0D ) )
				{
					codParc = itemVO.asBigDecimal ( "CabecalhoNota.CODPARC" );
					tipo = "T";
					try
					{
						estoqueVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "Estoque", new Object[]{codEmp, codProd, codLocal, controle, codParc, tipo} );
					}
					catch ( FinderException ignored )
					{
					}
				}
			}

			if ( estoqueVO != null )
			{
				dtVal = estoqueVO.asTimestamp ( "DTVAL" );
				dtFab = estoqueVO.asTimestamp ( "DTFABRICACAO" );
				if ( ( dtVal != null ) || ( dtFab != null ) )
				{
					// Dates go out as day/month/year with the time dropped.
					SimpleDateFormat df = new SimpleDateFormat ( "dd/MM/yyyy" );
					if ( dtVal != null )
					{
						XMLUtils.setAttibuteValue ( infoElem, "DTVAL", df.format ( dtVal ) );
					}
					if ( dtFab != null )
					{
						XMLUtils.setAttibuteValue ( infoElem, "DTFAB", df.format ( dtFab ) );
					}
				}
			}

			// Obtem caracterísitica adicional do produto.
			if ( ( Boolean ) MGECoreParameter.getParameter ( "com.info.adicional.lote" ) )
			{
				// Additional info is always read with the own-stock key, even when the dates came
				// from a third-party row.
				LoteInfoUtil.EstoqueLoteInfo info = new LoteInfoUtil.EstoqueLoteInfo ( codEmp, codProd, codLocal, controle );
				infoElem.addContent ( LoteInfoUtil.getEstruturaInfo ( info, true, dwfFacade ) );
			}

			// INFOLOTE is always appended, empty when no stock row, dates or additional info were
			// found.
			sctx.getBodyElement ().addContent ( infoElem );
		}
		catch ( Exception e )
		{
			MGEModelException.throwMe ( e );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	// Método que monta estrutura de características adicionais (CAMPOS).
	public void montarEstruturaCampos ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();
			Element produto = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "PRODUTO" );
			// codProd is optional; without it an empty PRODUTOEST is returned.
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal ( produto, "codProd" );

			Element produtoEstElem = new Element ( "PRODUTOEST" );
			if ( codProd != null )
			{
				produtoEstElem.addContent ( LoteInfoUtil.buildXMLEstruturaCampos ( codProd, dwfFacade, null ) );
			}
			sctx.getBodyElement ().addContent ( produtoEstElem );

		}
		catch ( Exception e )
		{
			MGEModelException.throwMe ( e );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	public void juntarPedidosVendaTroca ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );

			Element agendamento = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "agendamento" );

			// The value is truncated by intValue, so 7.9 days becomes 7.
			int diasBuscarPedidos = BigDecimalUtil.getValueOrZero ( XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "DIASBUSCARPEDIDOS" ) ).intValue ();
			BigDecimal percDescTroca = XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "PERCMAXDESCTROCA" );
			BigDecimal topPedVenda = XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "TOPPEDVENDA" );
			BigDecimal topPedTroca = XMLUtils.getRequiredAttributeAsBigDecimal ( agendamento, "TOPPEDTROCA" );

			JuncaoVendaTrocaHelper juncaoHelper = new JuncaoVendaTrocaHelper ();
			juncaoHelper.setDiasBuscarPedidos ( diasBuscarPedidos );
			juncaoHelper.setPercMaxDescTroca ( percDescTroca );
			juncaoHelper.setTopPedVenda ( topPedVenda );
			juncaoHelper.setTopPedTroca ( topPedTroca );

			juncaoHelper.juntarPedidosTrocaVenda ();

			String log = juncaoHelper.getLog ();

			// The log element is added only when the helper produced non-empty text.
			if ( StringUtils.getEmptyAsNull ( log ) != null )
			{
				sctx.getBodyElement ().addContent ( new Element ( "log" ).setText ( log ) );
			}

		}
		catch ( Exception throwable )
		{
			throwsMGEExceptionRollingBack ( throwable );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}

	/**
	 * Método que usado pela interface para enviar as informações dos bens ao backend, para que seja realizado o insert
	 * do bem e a atualização dos quantitativos.
	 */
	@SuppressWarnings ( "unchecked" )
	public void salvarInformacoesImobilizado ( final ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			hnd.setFindersMaxRows ( -1 );

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();

			final Element imobilizadoElem = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "IMOBILIZADO" );

			final Element bensElem = imobilizadoElem.getChild ( "RECORDS" );

			final Element bensDeletadosElem = imobilizadoElem.getChild ( "BENSDELETADOS" );

			final BigDecimal codUsuLogado = ( ( AuthenticationInfo ) sctx.getAutentication () ).getUserID ();

			final String atualBem = XMLUtils.getAttributeAsString ( bensElem, "ATUALBEM" );

			// HashSet drops entries that Bem considers equal, so repeated assets in the request
			// are stored once.
			final Collection<ImobilizadoHelper.Bem> bens = new HashSet<> ();

			final Collection<ImobilizadoHelper.Bem> bensDeletados = new HashSet<> ();

			// Nothing is saved or deleted unless ATUALBEM is present and non-empty.
			if ( StringUtils.getEmptyAsNull ( atualBem ) != null )
			{
				final BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal ( bensElem, "NUNOTA" );
				final DynamicVO cabecalhoNota = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO ( "CabecalhoNota", new Object[]{nunota} );
				final Timestamp dtEntSai = cabecalhoNota.asTimestamp ( "DTENTSAI" );
				final Timestamp dtInicDep = XMLUtils.getAttributeAsTimestamp ( bensElem, "DTINIC" );
				final Timestamp dtFimDep = XMLUtils.getAttributeAsTimestamp ( bensElem, "DTFIM" );

				final BigDecimal codEmp = cabecalhoNota.asBigDecimal ( "CODEMP" );
				final BigDecimal codEmpNegoc = cabecalhoNota.asBigDecimal ( "CODEMPNEGOC" );

				final BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal ( bensElem, "CODPROD" );
				final BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal ( bensElem, "SEQUENCIA" );
				ImobilizadoHelper.Bem bem = null;

				for ( final Iterator ite = bensElem.getContent ().iterator (); ite.hasNext (); )
				{
					final Element bemElemen = ( Element ) ite.next ();
					bem = new ImobilizadoHelper.Bem ();
					bem.setCodBem ( XMLUtils.getAttributeAsString ( bemElemen, "CODBEM" ) );
					bem.setDescrBem ( XMLUtils.getAttributeAsString ( bemElemen, "DESCRBEM" ) );
					bem.setDescrAbrev ( XMLUtils.getAttributeAsString ( bemElemen, "DESCRABREV" ) );
					bem.setCodDepto ( XMLUtils.getAttributeAsBigDecimal ( bemElemen, "CODEPTO" ) );
					bem.setOrdemBem ( XMLUtils.getAttributeAsBigDecimal ( bemElemen, "ORDEM" ) );
					bem.setBemEhNovo ( XMLUtils.getAttributeAsBoolean ( bemElemen, "BEMNOVO" ) );
					// Depreciation start falls back to the note's DTENTSAI when DTINIC is not
					// sent; the end date is set only when DTFIM is sent.
					if ( dtInicDep != null )
					{
						bem.setDtInicioDep ( dtInicDep );
					}
					else
					{
						bem.setDtInicioDep ( dtEntSai );
					}
					if ( dtFimDep != null )
					{
						bem.setDtFimDep ( dtFimDep );
					}
					bens.add ( bem );
				}

				final ImobilizadoHelper.ParamImobilizado param = new ImobilizadoHelper.ParamImobilizado ();
				param.setAtualBem ( atualBem );
				param.setNunota ( nunota );
				param.setCodProd ( codProd );
				param.setSequencia ( sequencia );
				param.setCodEmp ( codEmp );
				param.setCodEmpNegoc ( codEmpNegoc );
				param.setCodUsuLogado ( codUsuLogado );

				// bens is handed over only when at least one asset was read.
				if ( !bens.isEmpty () )
				{
					param.setBens ( bens );
				}

				// Checked after parsing and before any update, so a blocked NFe leaves the assets
				// unchanged.
				this.validaAlteracaoBens ( cabecalhoNota );

				if ( bensDeletadosElem != null )
				{
					ImobilizadoHelper.Bem bemDeletado = null;
					for ( final Iterator ite = bensDeletadosElem.getChildren ().iterator (); ite.hasNext (); )
					{
						final Element bemDeletadoElem = ( Element ) ite.next ();
						bemDeletado = new ImobilizadoHelper.Bem ();
						bemDeletado.setCodBem ( XMLUtils.getRequiredAttributeAsString ( bemDeletadoElem, "CODBEM" ) );
						// Deleted assets take DTINIC exactly as sent, without the DTENTSAI
						// fallback used for saved assets, so it may be null.
						bemDeletado.setDtInicioDep ( dtInicDep );
						bensDeletados.add ( bemDeletado );
					}

					param.setBensDeletados ( bensDeletados );
				}

				// The helper runs only when there is something to insert, update or delete.
				if ( ( !bensDeletados.isEmpty () ) || ( !bens.isEmpty () ) )
				{
					final ImobilizadoHelper imobilizadoHelper = new ImobilizadoHelper ();
					imobilizadoHelper.atualizaImobilizado ( param );
				}
			}

		}
		catch ( final Exception e )
		{
			SPBeanUtils.throwExceptionRollingBack ( e, this.context );
		}
		finally
		{
			JapeSession.close ( hnd );
		}

	}

	/**
	 * Verifica se a nota está em situação que permite alteração de dados do bem.
	 */
	private void validaAlteracaoBens ( final DynamicVO cabecalhoNota ) throws Exception
	{
		// Only NFe notes are checked; any other note always passes.
		if ( ComercialUtils.ehNFE ( cabecalhoNota ) && ( !ComercialUtils.podeAlterarNFe ( cabecalhoNota ) ) )
		{
			throw ( Exception ) SKError.registry ( TSLevel.ERROR, "COM_E00788", new Exception ( "O status desta NFe, não permite alteração de seus bens." ) );
		}

	}

	private String buscaContAcesso () throws Exception
	{
		final DynamicVO usuVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade ().findEntityByPrimaryKeyAsVO ( "Usuario", new Object[]{AuthenticationInfo.getCurrent ().getUserID ()} );

		// A null CONTACESSO is returned as an empty string.
		return StringUtils.getNullAsEmpty ( usuVO.asString ( "CONTACESSO" ) );
	}

	// Método que traz informações de desconto progressivo da nota.
	public void carregaDescontoProgressivo ( ServiceContext sctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open ();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade ();

			Element notaElem = XMLUtils.getRequiredChild ( sctx.getRequestBody (), "nota" );
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal ( notaElem, "NUNOTA" );
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal ( notaElem, "SEQUENCIA" );

			// One PERCENTUAL per DescontoProgressivo row of the item, in the order the finder
			// returns them; with no rows an empty porcentElem is returned.
			final Collection<?> porcDescontos = dwfFacade.findByDynamicFinderAsVO ( new FinderWrapper ( "DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{nuNota, sequencia} ) );

			Element porcentElem = new Element ( "porcentElem" );
			Iterator <?> iterator = porcDescontos.iterator ();
			while ( iterator.hasNext () )
			{
				Element porcDesc = new Element ( "porcDesc" );
				DynamicVO porcDescVO = ( DynamicVO ) iterator.next ();
				XMLUtils.setAttibuteValue ( porcDesc, "porcentual", porcDescVO.asBigDecimal ( "PERCENTUAL" ) );
				porcentElem.addContent ( porcDesc );
			}

			sctx.getBodyElement ().addContent ( porcentElem );

		}
		catch ( Exception e )
		{
			MGEModelException.throwMe ( e );
		}
		finally
		{
			JapeSession.close ( hnd );
		}
	}
}
