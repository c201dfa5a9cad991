/*
 * Keeps the simplified sales-target setup in the "ConfiguracaoMeta" and "MetaAtual" entities
 * through the DWF facade. getConfiguracaoMetaSimplificada returns the configuration whose
 * SIMPLIFICADA column matches a type code, creating one when none exists; the new record gets its
 * type-specific flags from setUserValues and then fixed constants from setDefaultValues.
 * incluirMetaSimplificadas checks the type and value-kind pair, then handles each MetaSimplificada
 * entry in turn. A positive percentage updates or inserts a MetaAtual row, and any other
 * percentage deletes the matching rows. Both paths find their rows with the same buildMetaFinder
 * criteria, and all methods share the facade and the month start captured when the helper is
 * built.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class MetaSimplificadaHelper {
	
	private final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * Computed once per instance, so a helper kept past a month boundary still compares against
	 * the month in which it was created.
	 */
	private final Timestamp referenciaMesAtual = new Timestamp(TimeUtils.getMonthStart(TimeUtils.getToday()));

	/**
	 * When several configurations match, only the first one returned by the iterator is used; the
	 * insert fallback means a caller never gets null here.
	 */
	public DynamicVO getConfiguracaoMetaSimplificada(String tipoMeta) throws Exception {
		final String where = "this.SIMPLIFICADA = ?";
		
		Object[] args = new Object[1];
		args[0] = tipoMeta;
		
		FinderWrapper finder = new FinderWrapper("ConfiguracaoMeta", where, args);		
		
		Collection<DynamicVO> configsVendedor = dwfFacade.findByDynamicFinderAsVO(finder);
		
		DynamicVO configVendedorVO = null;
		
		if(!configsVendedor.isEmpty()) {			
			configVendedorVO = configsVendedor.iterator().next();
		} else {
			configVendedorVO = insertConfigMetaVendedor(tipoMeta);
		}
		
		return configVendedorVO;
	}
	
	/**
	 * The order is default instance, then type fields, then constants, then createEntity; the
	 * value object of the created entity is returned rather than the one that was filled in.
	 */
	private DynamicVO insertConfigMetaVendedor(String tipoMeta) throws Exception {
		DynamicVO configVendedorVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoMeta");
		
		setUserValues(tipoMeta, configVendedorVO);
		setDefaultValues(configVendedorVO);
		
		PersistentLocalEntity configVendedorEntity = dwfFacade.createEntity("ConfiguracaoMeta", (EntityVO) configVendedorVO);
		
		return (DynamicVO) configVendedorEntity.getValueObject();
	}
	
	/**
	 * Exactly one of GRUPO, PRODUTO and VENDEDOR becomes 1, for example "G" gives GRUPO=1 and the
	 * others 0. An unknown code leaves DESCRMETA null and all three at zero but still stores the
	 * code in SIMPLIFICADA.
	 */
	private void setUserValues(String tipoMeta, DynamicVO configVendedorVO) {
		String descricao = null;
		
		BigDecimal grupo = BigDecimal.ZERO;
		BigDecimal produto = BigDecimal.ZERO;
		BigDecimal vendedor = BigDecimal.ZERO;
		
		if("V".equals(tipoMeta)) {
			descricao = "META SIMPLIFICADA PARA VENDEDORES";
			vendedor = BigDecimal.ONE;
		} else if("G".equals(tipoMeta)) {
			descricao = "META SIMPLIFICADA PARA GRUPO DE PRODUTOS";
			grupo = BigDecimal.ONE;
		} else if("P".equals(tipoMeta)) {
			descricao = "META SIMPLIFICADA PARA PRODUTOS";
			produto = BigDecimal.ONE;
		}
		
		configVendedorVO.setProperty("DESCRMETA", descricao);
		
		configVendedorVO.setProperty("GRUPO", grupo);
		configVendedorVO.setProperty("PRODUTO", produto);
		configVendedorVO.setProperty("VENDEDOR", vendedor);

		configVendedorVO.setProperty("SIMPLIFICADA", tipoMeta);		
	}
	
	/**
	 * None of these keys overlap with those set in setUserValues, so the two setters can run in
	 * either order without overwriting each other.
	 */
	private void setDefaultValues(DynamicVO configVendedorVO) {
		configVendedorVO.setProperty("TIPODATA", "N");
		configVendedorVO.setProperty("DATA", BigDecimal.valueOf(2));
		
		configVendedorVO.setProperty("ATIVO", "S");
		configVendedorVO.setProperty("PERIODO", BigDecimal.valueOf(4));
		
		configVendedorVO.setProperty("EMPRESA", BigDecimal.ZERO);
		configVendedorVO.setProperty("PROJETO", BigDecimal.ZERO);
		configVendedorVO.setProperty("NATUREZA", BigDecimal.ZERO);
		configVendedorVO.setProperty("CENTRORESULTADO", BigDecimal.ZERO);
		configVendedorVO.setProperty("CONTROLE", BigDecimal.ZERO);
		
		configVendedorVO.setProperty("LOCAL", BigDecimal.ZERO);
		
		configVendedorVO.setProperty("REGIAO", BigDecimal.ZERO);
		
		configVendedorVO.setProperty("TIPOMSG", "I");		
		
		configVendedorVO.setProperty("CODPARC", BigDecimal.ZERO);
		configVendedorVO.setProperty("MARCA", BigDecimal.ZERO);
		
		configVendedorVO.setProperty("TIPQTD", "Q");
		configVendedorVO.setProperty("TIPVLR", "V");
		
		configVendedorVO.setProperty("TIPMETA", "C");
		configVendedorVO.setProperty("CODGER", BigDecimal.ZERO);
		configVendedorVO.setProperty("UF", BigDecimal.ZERO);
		configVendedorVO.setProperty("CIDADE", BigDecimal.ZERO);
		configVendedorVO.setProperty("PAIS", BigDecimal.ZERO);
		configVendedorVO.setProperty("PERFIL", BigDecimal.ZERO);
		configVendedorVO.setProperty("CODMETAANT", BigDecimal.ZERO);
		
		configVendedorVO.setProperty("INVESTIMENTO", "N");
		configVendedorVO.setProperty("VENDITEM", BigDecimal.ZERO);
		configVendedorVO.setProperty("EXECUTANTE", BigDecimal.ZERO);
		
		configVendedorVO.setProperty("SOMARISSRET", "N");
		configVendedorVO.setProperty("SOMARINSS", "N");
		configVendedorVO.setProperty("SOMARIRRF", "N");
		configVendedorVO.setProperty("SOMARIMP", "N");
		configVendedorVO.setProperty("VALORBRUTO", "N");
	}
	
	/**
	 * codigoMeta is read here only for the weight case; each entry carries its own goal code for
	 * the row lookups. A tipoValor outside V, P and Q passes validation, but setValorMeta then
	 * writes only PERCENTUAL.
	 */
	public void incluirMetaSimplificadas(List<MetaSimplificada> listaMetas, String tipoMeta, String tipoValor, BigDecimal codigoMeta) throws Exception {
		String campoCodigo = null;
		
		if("V".equals(tipoMeta)) {
			campoCodigo = "CODVEND";
		} else if("G".equals(tipoMeta)) {
			campoCodigo = "CODGRUPOPROD";
		} else if("P".equals(tipoMeta)) {
			campoCodigo = "CODPROD";
		} else {
			// Fails before any write, so an invalid type leaves both entities untouched.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00655", new IllegalArgumentException("Tipo de meta inválido!"));
		}
		
		// Peso and quantity are rejected for sellers. Choosing peso also switches the
		// configuration's TIPQTD to "P" before any entry is processed, while quantity leaves
		// TIPQTD unchanged.
		if("P".equals(tipoValor) || "Q".equals(tipoValor)) {
			if("V".equals(tipoMeta)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00656", new IllegalArgumentException("Metas por peso/quantidade não podem ser lançadas para Vendedor."));
			}
			
			if("P".equals(tipoValor)) {
				PersistentLocalEntity metaConfigEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoMeta", codigoMeta);
				
				DynamicVO metaConfigVO = (DynamicVO) metaConfigEntity.getValueObject();
				
				metaConfigVO.setProperty("TIPQTD", "P");
				
				metaConfigEntity.setValueObject((EntityVO) metaConfigVO);
			}
		}
		
		for (MetaSimplificada meta : listaMetas) {
			// A null percentage counts as zero, so an entry without a percentage removes its row.
			BigDecimal porcentagem = BigDecimalUtil.getValueOrZero(meta.getPorcentagem());
			
			// porcentagem zerada remove a meta do periodo
			if(porcentagem.doubleValue() > 0) {
				// Negative percentages also take the removal branch. Only positive ones reach the
				// month check, so rows of past months can still be cleared.
				validarReferencia(meta);
				
				atualizaMeta(meta, campoCodigo, tipoValor);	
			} else {
				clearMetaSimplificada(meta, campoCodigo);
			}
		}
	}
	
	/**
	 * The check is strictly before the month start, so the last day of the previous month fails
	 * and every instant of the current month passes. A null referencia throws
	 * NullPointerException.
	 */
	private void validarReferencia(MetaSimplificada meta) throws Exception {
		if(meta.getReferencia().before(referenciaMesAtual)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00657", new Exception("Metas de meses anteriores não podem ser alteradas!"));
		}
	}

	private void clearMetaSimplificada(MetaSimplificada meta, String campoCodigo) throws Exception {		
		FinderWrapper deleteFinder = buildMetaFinder(meta, campoCodigo); 
		
		dwfFacade.removeByCriteria(deleteFinder);	
	}

	/**
	 * campoCodigo is spliced into the clause and can only hold one of the three column names fixed
	 * in incluirMetaSimplificadas. The argument order must follow the placeholders: goal, date,
	 * entity.
	 */
	private FinderWrapper buildMetaFinder(MetaSimplificada meta, String campoCodigo) {
		final String where = "this.CODMETA = ? AND this.DTREF = ? AND this."+campoCodigo+" = ?";
		
		FinderWrapper deleteFinder = new FinderWrapper("MetaAtual", where);
		
		Object[] deleteArgs = new Object[3];
		deleteArgs[0] = meta.getCodigoMeta();
		deleteArgs[1] = meta.getReferencia();
		deleteArgs[2] = meta.getCodigoEntidade();
		
		deleteFinder.setFinderArguments(deleteArgs);
		return deleteFinder;
	}

	/**
	 * Works as an upsert. With no match, a new row gets the three key columns. Otherwise only the
	 * first matching row is updated, and any further matches keep their old values.
	 */
	@SuppressWarnings("unchecked")
	private void atualizaMeta(MetaSimplificada meta, String campoCodigo, String tipoValor) throws Exception {
		FinderWrapper metaFinder = buildMetaFinder(meta, campoCodigo); 		
		
		Collection<PersistentLocalEntity> metasEntities = dwfFacade.findByDynamicFinder(metaFinder);
		
		if(metasEntities.isEmpty()) {
			DynamicVO metaAtualVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MetaAtual");
			
			metaAtualVO.setProperty("CODMETA", meta.getCodigoMeta());
			metaAtualVO.setProperty("DTREF", meta.getReferencia());
			metaAtualVO.setProperty(campoCodigo, meta.getCodigoEntidade());
			
			setValorMeta(meta, tipoValor, metaAtualVO);
			
			dwfFacade.createEntity("MetaAtual", (EntityVO) metaAtualVO);
		} else {
			PersistentLocalEntity metaEntity = metasEntities.iterator().next();
			
			DynamicVO metaVO = (DynamicVO) metaEntity.getValueObject();
			
			setValorMeta(meta, tipoValor, metaVO);
			
			metaEntity.setValueObject((EntityVO) metaVO);
		}		
	}

	/**
	 * Percentage and value are both rounded to two decimals through BigDecimalUtil. The value goes
	 * to PREVREC for "V", or to QTDPREV for "P"/"Q", and the other column is set to zero, so
	 * changing the value kind of an existing row clears the previous figure.
	 */
	private void setValorMeta(MetaSimplificada meta, String tipoValor, DynamicVO metaAtualVO) {
		metaAtualVO.setProperty("PERCENTUAL", BigDecimalUtil.getRounded(meta.getPorcentagem(), 2));
		
		BigDecimal valor = BigDecimalUtil.getRounded(meta.getValor(), 2);
		
		if("V".equals(tipoValor)) {
			metaAtualVO.setProperty("PREVREC", valor);
			metaAtualVO.setProperty("QTDPREV", BigDecimal.ZERO);
		} else if("P".equals(tipoValor) || "Q".equals(tipoValor)) {
			metaAtualVO.setProperty("QTDPREV", valor);
			metaAtualVO.setProperty("PREVREC", BigDecimal.ZERO);
		}
	}

	/**
	 * Holds one target per entity and reference month. codigoEntidade is read as a seller,
	 * product-group or product code according to the tipoMeta passed with the list, and toString
	 * leaves out referencia.
	 */
	public static class MetaSimplificada {
		private BigDecimal codigoMeta;
		
		private Timestamp referencia;
		
		private BigDecimal codigoEntidade;
		
		private BigDecimal valor;
		
		private BigDecimal porcentagem;
		
		public BigDecimal getCodigoMeta() {
			return codigoMeta;
		}
		public void setCodigoMeta(BigDecimal codigoMeta) {
			this.codigoMeta = codigoMeta;
		}
		
		public Timestamp getReferencia() {
			return referencia;
		}
		public void setReferencia(Timestamp referencia) {
			this.referencia = referencia;
		}
		
		public BigDecimal getCodigoEntidade() {
			return codigoEntidade;
		}
		public void setCodigoEntidade(BigDecimal codigoVendedor) {
			this.codigoEntidade = codigoVendedor;
		}
		
		public BigDecimal getValor() {
			return valor;
		}
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
		
		public BigDecimal getPorcentagem() {
			return porcentagem;
		}
		public void setPorcentagem(BigDecimal porcentagem) {
			this.porcentagem = porcentagem;
		}

		@Override
		public String toString() {
			return "["+codigoMeta+","+codigoEntidade+","+valor+","+porcentagem+"]";
		}
	}
	
	/**
	 * These literals match the strings compared in the helper. PRODUTO and PESO are both "P" but
	 * are passed as different parameters.
	 */
	public interface TipoMetaSimplificada {
		public static final String VENDEDOR = "V";
		public static final String GRUPO_PRODUTO = "G";
		public static final String PRODUTO = "P";
	}
	
	public interface TipoValor {
		public static final String VALOR = "V";
		public static final String QUANTIDADE = "Q";
		public static final String PESO = "P";
	}
}
