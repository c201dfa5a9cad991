package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.FinderException;

/**
 * A Class RateioHelpper.
 */
public class RateioHelpper {

	/**
	 * Instantiates a new rateio helpper.
	 */
	public RateioHelpper() {
	}

	/**
	 * Ratear produto grupo nota.
	 *
	 * @param nuNota A big decimal.
	 * @throws Exception the exception
	 */
	public static void ratearProdutoGrupoNota( BigDecimal nuNota ) throws Exception {

		// Verificar se o rateio automático por produto está habilitado na TOP
		if ( !getRatearAutomaticoPorProduto( nuNota ) ) {
			return;
		}

		// Carregar a nota TGFCAB
		CabecalhoNotaVO notaVO = loadNotaVO( nuNota );

		int codNaturezaISSRetido;
		// The movement type is checked against the letters in this string to choose the expense
		// parameter rather than the revenue one; a missing parameter counts as zero, which turns
		// off the separate ISS line.
		if ( "O-C-E".indexOf( notaVO.getTIPMOV() ) != -1 ) {
			codNaturezaISSRetido = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter( "com.natureza.despesa.iss.retido" ) )
					.intValue();
		} else {
			codNaturezaISSRetido = BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter( "com.natureza.receita.iss.retido" ) )
					.intValue();
		}

		// Executar a query
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros( true );

			StringBuffer buf = new StringBuffer( "SELECT " );
			// Each dimension uses the product's value first, then the group's, then the header's,
			// with zero or null treated as unset. Multiplying by 1.0 gives the same numeric type
			// in every branch.
			buf.append(
					"CASE WHEN NVL(PRO.CODNAT, 0) <> 0 THEN PRO.CODNAT ELSE CASE WHEN NVL(GRU.CODNAT, 0) <> 0 THEN GRU.CODNAT ELSE CAB.CODNAT END END * 1.0 AS CODNAT " );
			buf.append(
					", CASE WHEN NVL(PRO.CODCENCUS, 0) <> 0 THEN PRO.CODCENCUS ELSE CASE WHEN NVL(GRU.CODCENCUS, 0) <> 0 THEN GRU.CODCENCUS ELSE CAB.CODCENCUS END END * 1.0  AS CODCENCUS " );
			buf.append(
					", CASE WHEN NVL(PRO.CODPROJ, 0) <> 0 THEN PRO.CODPROJ ELSE CASE WHEN NVL(GRU.CODPROJ, 0) <> 0 THEN GRU.CODPROJ ELSE CAB.CODPROJ END END * 1.0  AS CODPROJ " );
			buf.append( ", SUM(ITE.VLRTOT + ITE.VLRSUBST + ITE.VLRIPI - ITE.VLRDESC - ITE.VLRREPRED) AS VALOR " );
			buf.append( ", CASE WHEN PRO.USOPROD = 'S' THEN 'S' ELSE 'O' END AS USOPROD " );
			buf.append( "FROM " );
			buf.append( "TGFCAB CAB " );
			buf.append( ", TGFITE ITE " );
			buf.append( ", TGFPRO PRO " );
			buf.append( ", TGFGRU GRU " );
			buf.append( "WHERE " );
			buf.append( "CAB.NUNOTA = ? " );
			buf.append( "AND ITE.NUNOTA = CAB.NUNOTA " );
			buf.append( "AND PRO.CODPROD = ITE.CODPROD " );
			buf.append( "AND PRO.CODGRUPOPROD = GRU.CODGRUPOPROD " );
			// Items whose USOPROD is 'D' and items with SEQUENCIA zero or below are left out of
			// the rateio.
			buf.append( "AND ITE.USOPROD <> 'D' " );
			buf.append( "AND ITE.SEQUENCIA > 0 " );
			buf.append( "GROUP BY " );
			buf.append(
					"CASE WHEN NVL(PRO.CODNAT, 0) <> 0 THEN PRO.CODNAT ELSE CASE WHEN NVL(GRU.CODNAT, 0) <> 0 THEN GRU.CODNAT ELSE CAB.CODNAT END END * 1.0 " );
			buf.append(
					", CASE WHEN NVL(PRO.CODCENCUS, 0) <> 0 THEN PRO.CODCENCUS ELSE CASE WHEN NVL(GRU.CODCENCUS, 0) <> 0 THEN GRU.CODCENCUS ELSE CAB.CODCENCUS END END * 1.0 " );
			buf.append(
					", CASE WHEN NVL(PRO.CODPROJ, 0) <> 0 THEN PRO.CODPROJ ELSE CASE WHEN NVL(GRU.CODPROJ, 0) <> 0 THEN GRU.CODPROJ ELSE CAB.CODPROJ END END * 1.0 " );
			buf.append( ", CASE WHEN PRO.USOPROD = 'S' THEN 'S' ELSE 'O' END " );
			// Ordering by the USOPROD column first keeps the service rows ahead of the product
			// rows.
			buf.append( "ORDER BY 5,1,2,3 " );
			// Ordenado por USOPROD, CODNAT, CODCENCUS, CODPROJ

			PreparedStatement ps = jdbcWrapper.getPreparedStatement( buf.toString(),
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setBigDecimal( 1, nuNota );
			ResultSet rs = ps.executeQuery();

			double totalServicoBruto = 0;
			double totalProdutoBruto = 0;

			// Verificar se existe pelo menos um item com natureza, centro de resultado ou projeto diferente
			// do padrão da nota
			boolean temRateio = false;

			while ( rs.next() ) {
				if ( !temRateio ) {
					// One row whose non-zero nature, cost center or project differs from the
					// header's is enough; after that the comparison is no longer made.
					temRateio = (BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODNAT" ) ).intValue() != 0
							&& BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODNAT" ) ).intValue() != notaVO
									.getCODNAT().intValue())
							|| (BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODCENCUS" ) ).intValue() != 0
									&& BigDecimalUtil
											.getValueOrZero( rs.getBigDecimal( "CODCENCUS" ) ).intValue() != notaVO
													.getCODCENCUS().intValue())
							|| (BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODPROJ" ) ).intValue() != 0
									&& BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODPROJ" ) )
											.intValue() != notaVO.getCODPROJ().intValue());
				}
				if ( "S".equals( rs.getString( "USOPROD" ) ) ) {
					totalServicoBruto += BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "VALOR" ) ).doubleValue();
				} else {
					totalProdutoBruto += BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "VALOR" ) ).doubleValue();
				}
			}

			// If no row differs from the header, or there is no value at all, the note is left
			// unchanged and the existing rateio is not deleted.
			if ( !temRateio || (totalServicoBruto == 0 && totalProdutoBruto == 0) ) {
				return;
			}

			// The net service total subtracts the header's service discount and, when ISS is
			// withheld, the ISS value.
			double totalServico = totalServicoBruto - notaVO.getVLRDESCSERV().doubleValue();
			if ( "S".equals( notaVO.getISSRETIDO() ) ) {
				totalServico -= notaVO.getVLRISS().doubleValue();
			}

			// Somar embalagem e frete no produto
			double totalProduto = (totalProdutoBruto + notaVO.getVLREMB().doubleValue());
			if ( "S".equals( notaVO.getTIPFRETE() ) ) {
				totalProduto += notaVO.getVLRFRETE().doubleValue();
			}
			if ( "I".equals( notaVO.getTIPIPIEMB() ) ) {
				totalProduto += notaVO.getIPIEMB().doubleValue();
			}

			// Calcular o total geral
			double totalGeral = totalServico + totalProduto;

			// Vai gerar por produto/grupo portanto não deve mais ter nenhuma linha no rateio com digitado
			// = 'S'
			validarRateioDigitado( nuNota );

			// Se for requisição coloca a natureza padrão de rateio de produtos em
			// requisições em todo o cabeçalho da nota
			if ( "Q".equals( notaVO.getTIPMOV() ) ) {
				BigDecimal codNatRateioRequisicao = (BigDecimal) MGECoreParameter
						.getParameter( "com.natureza.rateio.requisicao" );
				// A missing parameter here throws a NullPointerException from the cast value
				// before this check can run.
				if ( codNatRateioRequisicao.intValue() == 0 ) {
					throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "COM_E00623",
							new IllegalStateException( "Parâmetro Natureza de rateio de produtos em requisições (NATRATREQ) não está preenchido." ) );
				}
				notaVO.setCODNAT( codNatRateioRequisicao );

				PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKey( "CabecalhoNota", nuNota );
				// The header is saved right away with the requisition nature; it is saved again at
				// the end with RATEADO set.
				entity.setValueObject( notaVO );
			}

			// Excluir o rateio de origem 'E' dessa nota
			apagarRateio( nuNota );

			// Parâmetros de cada linha do rateio
			ParamsRateio paramsRateio = new ParamsRateio();

			// The cursor was left after the last row by the totals loop, so it is rewound here;
			// the query was opened scroll-insensitive for this second pass.
			rs.first();

			// Dados do parâmetro fixo
			paramsRateio.codContaContabil = BigDecimalUtil.ZERO_VALUE;
			paramsRateio.origem = "E";
			paramsRateio.nuNota = nuNota;
			paramsRateio.codNatureza = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODNAT" ) );
			paramsRateio.codCentroResultado = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODCENCUS" ) );
			paramsRateio.codProjeto = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODPROJ" ) );
			paramsRateio.codParceiro = notaVO.getCODPARC();
			paramsRateio.codSite = notaVO.getCODSITE();

			double total = 0;
			double totalRateio = 0;
			double valor;
			do {
				valor = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "VALOR" ) ).doubleValue();
				if ( "S".equals( rs.getString( "USOPROD" ) ) ) {
					if ( "S".equals( notaVO.getISSRETIDO() ) && codNaturezaISSRetido != 0 ) {
						// With ISS withheld and a withheld-ISS nature set, a service row's value
						// replaces the running total instead of adding to it.
						total = valor;
					} else {
						// Services are spread by their share of the gross service total applied to
						// the net total. Example: a row of 300 out of 1000 gross with a net of 900
						// gives 270.
						total += ((valor / totalServicoBruto) * totalServico);
					}
				} else if ( (totalProdutoBruto * totalProduto) != 0 ) {
					total += ((valor / totalProdutoBruto) * totalProduto);
				}

				// Moving past the last row leaves the cursor after it, so isAfterLast() marks that
				// the current group is the last one.
				rs.next();

				// No fim dos registros ou ao mudar a natureza, o centro de resultado ou o projeto calcula o
				// percentual do rateio

				if ( rs.isAfterLast() || paramsRateio.codNatureza.intValue()
						!= BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODNAT" ) ).intValue()
						|| paramsRateio.codCentroResultado.intValue()
								!= BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODCENCUS" ) ).intValue()
						|| paramsRateio.codProjeto.intValue()
								!= BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODPROJ" ) ).intValue() ) {
					// The percentage is taken over the general total and rounded to 6 decimals.
					// Example: 270 of 1200 gives 22.5.
					paramsRateio.percentual = BigDecimalUtil.getRounded( (total / totalGeral) * 100, 6 );

					// Each group's percentage is added once, when the group closes.
					totalRateio += paramsRateio.percentual.doubleValue();

					// Para o último registro precisa verificar se o total deu 100%
					if ( rs.isAfterLast() && totalRateio != 100 && !("S".equals( notaVO.getISSRETIDO() )
							&& codNaturezaISSRetido != 0 && notaVO.getVLRISS().doubleValue() != 0) ) {
						paramsRateio.percentual = BigDecimalUtil
								.getRounded( (paramsRateio.percentual.doubleValue() + 100) - totalRateio, 6 );
					}

					// Se o percentual for diferente de zero insere o rateio
					if ( paramsRateio.percentual.doubleValue() != 0 ) {
						inserirRateio( paramsRateio );
					}

					total = 0;
				}

				// After the last row no column can be read, so the keys for the next group are
				// only loaded while rows remain.
				if ( !rs.isAfterLast() ) {
					// Preparar para inserir o próximo rateio
					paramsRateio.codNatureza = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODNAT" ) );
					paramsRateio.codCentroResultado = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODCENCUS" ) );
					paramsRateio.codProjeto = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "CODPROJ" ) );
				}
			} while ( !rs.isAfterLast() );

			// With ISS withheld, whatever is still missing to reach 100% is written as one extra
			// line under the withheld-ISS nature, keeping the last group's cost center and
			// project.
			if ( "S".equals( notaVO.getISSRETIDO() ) && codNaturezaISSRetido != 0
					&& notaVO.getVLRISS().doubleValue() != 0 ) {
				paramsRateio.percentual = BigDecimalUtil.getRounded( 100 - totalRateio, 6 );
				paramsRateio.codNatureza = BigDecimalUtil.valueOf( codNaturezaISSRetido );
				inserirRateio( paramsRateio );
			}

			// RATEADO=S
			notaVO.setRATEADO( "S" );

			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKey( "CabecalhoNota", nuNota );
			entity.setValueObject( notaVO );
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}

	}

	/**
	 * Gets the ratear automatico por produto.
	 *
	 * @param nuNota A big decimal.
	 * @return the ratear automatico por produto
	 * @throws Exception the exception
	 */
	private static boolean getRatearAutomaticoPorProduto( BigDecimal nuNota ) throws Exception {
		boolean result = false;

		// Executar a query
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer( "SELECT TPO.RATAUTPROD " );
			buf.append( "FROM TGFCAB CAB, TGFTOP TPO " );
			buf.append( "WHERE CAB.NUNOTA = ? " );
			buf.append( "AND CAB.CODTIPOPER = TPO.CODTIPOPER " );
			// Matching DHTIPOPER to DHALTER selects the version of the operation type that the
			// note was saved with; with no match the method returns false.
			buf.append( "AND CAB.DHTIPOPER = TPO.DHALTER " );

			PreparedStatement ps = jdbcWrapper.getPreparedStatement( buf.toString() );
			ps.setBigDecimal( 1, nuNota );
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				result = "S".equals( rs.getString( 1 ) );
			}
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}

		return result;
	}

	/**
	 * Apagar rateio.
	 *
	 * @param nuNota A big decimal.
	 * @throws Exception the exception
	 */
	private static void apagarRateio( BigDecimal nuNota ) throws Exception {
		// Executar a query
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer( "DELETE FROM TGFRAT WHERE ORIGEM = 'E' AND NUFIN = ?" );

			PreparedStatement ps = jdbcWrapper.getPreparedStatement( buf.toString() );
			ps.setBigDecimal( 1, nuNota );
			ps.executeUpdate();
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Inserir rateio.
	 *
	 * @param paramsRateio the params rateio
	 * @throws Exception the exception
	 */
	private static void inserirRateio( ParamsRateio paramsRateio ) throws Exception {
		// Executar a query
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer( "INSERT INTO TGFRAT " );
			buf.append(
					"( ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODCTACTB, CODPARC, CODSITE, PERCRATEIO ) " );
			// ORIGEM is always written as 'E' here, so the origem field is not used.
			buf.append( "VALUES ( 'E', ?, ?, ?, ?, ?, ?, ?, ? ) " );

			PreparedStatement ps = jdbcWrapper.getPreparedStatement( buf.toString() );
			ps.setBigDecimal( 1, paramsRateio.nuNota );
			ps.setBigDecimal( 2, paramsRateio.codNatureza );
			ps.setBigDecimal( 3, paramsRateio.codCentroResultado );
			ps.setBigDecimal( 4, paramsRateio.codProjeto );
			ps.setBigDecimal( 5, paramsRateio.codContaContabil );
			ps.setBigDecimal( 6, paramsRateio.codParceiro );
			ps.setBigDecimal( 7, paramsRateio.codSite );
			ps.setBigDecimal( 8, paramsRateio.percentual );
			ps.executeUpdate();
		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Load nota VO.
	 *
	 * @param nuNota A big decimal.
	 * @return the cabecalho nota VO
	 * @throws Exception the exception
	 */
	private static CabecalhoNotaVO loadNotaVO( BigDecimal nuNota ) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// A FinderException is treated the same as no entity and is reported as a note that
			// was not found.
			entity = dwfEntityFacade.findEntityByPrimaryKey( "CabecalhoNota", nuNota );
		} catch ( FinderException e ) {
		}
		if ( entity == null ) {
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "COM_E00624",
					new IllegalArgumentException( "Nota não encontrada." ) );
		}
		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject())
				.wrapInterface( CabecalhoNotaVO.class );
	}

	/**
	 * Validar rateio digitado.
	 *
	 * @param nuNota A big decimal.
	 * @throws Exception the exception
	 */
	private static void validarRateioDigitado( BigDecimal nuNota ) throws Exception {
		// Executar a query
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer( "SELECT COUNT(1) " );
			buf.append( "FROM TGFRAT " );
			buf.append( "WHERE ORIGEM = 'E' " );
			buf.append( "AND NUFIN = ? " );
			buf.append( "AND DIGITADO = 'S' " );

			PreparedStatement ps = jdbcWrapper.getPreparedStatement( buf.toString() );
			ps.setBigDecimal( 1, nuNota );
			ResultSet rs = ps.executeQuery();
			// Any hand-typed line (DIGITADO = 'S') for this note blocks automatic allocation by
			// product and group.
			if ( rs.next() && BigDecimalUtil.getValueOrZero( rs.getBigDecimal( 1 ) ).intValue() > 0 ) {
				throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "COM_E00625",
						new IllegalStateException(
								"Não pode mais ser rateado por Produto/Grupo automaticamente porque existe linha digitada no rateio." ) );
			}

		} finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * A Class ParamsRateio.
	 */
	public static class ParamsRateio implements Serializable {

		/** Campo CODCENCUS */
		BigDecimal codCentroResultado;
		/** Campo CODCTACTB */
		BigDecimal codContaContabil;
		/** Campo CODNAT */
		BigDecimal codNatureza;
		/** Campo CODPARC */
		BigDecimal codParceiro;
		/** Campo CODPROJ */
		BigDecimal codProjeto;
		/** Campo CODSITE */
		BigDecimal codSite;
		/** Campo NUFIN */
		BigDecimal nuNota;
		/** Campo PERCRATEIO */
		BigDecimal percentual;
		/** Campo ORIGEM */
		String origem;
	}

}
