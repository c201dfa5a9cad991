package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import lombok.Setter;

import java.math.BigDecimal;

/**
 * Groups the parameter and accumulator holders used by the quick-sale central's value
 * calculations; only these nested types are declared here.
 */
public class CentralVendaRapidaHelper {

	/**
	 * Only setters are generated, so callers fill the fields and nothing outside this class can
	 * read them back.
	 */
	public static class ParamsCalcValor{
		@Setter
		private String campoAlterado;
		@Setter
		private DynamicVO cabVO;
		@Setter
		private DynamicVO itemVO;
		@Setter
		private String valorAnterior;
		@Setter
		private boolean manterPrecoInformado;
		/**
		 * Defaults to true, so quantity discount is recalculated unless a caller sets false.
		 */
		@Setter
		private boolean recalculaDescQtd = true;

	}

	private static class ParamsCalcDescQtd {
		private DynamicVO itemVO;
		private DynamicVO cabVO;
		private DynamicVO tpvVO;
		private DynamicVO volAltVO;
		private DynamicVO prodVO;
		private boolean volumeAlternativo;
	}

	private static class ColumnMetadata {
		private int type;
		private String name;

	}

	private static class SomaItens {
		/**
		 * Every total starts at zero rather than null, so adding to any field never meets a null
		 * value.
		 */
		private BigDecimal soma = BigDecimal.ZERO;
		private BigDecimal somaServico = BigDecimal.ZERO;
		private BigDecimal somaCustoServ = BigDecimal.ZERO;
		private BigDecimal somaCustoProd = BigDecimal.ZERO;
		private BigDecimal somaSemIpi = BigDecimal.ZERO;
		private BigDecimal somaBaseIcms = BigDecimal.ZERO;
		private BigDecimal somaVlrIcms = BigDecimal.ZERO;
		private BigDecimal somaBaseIpi = BigDecimal.ZERO;
		private BigDecimal somaVlrIpi = BigDecimal.ZERO;
		private BigDecimal somaBaseSubst = BigDecimal.ZERO;
		private BigDecimal somaVlrSubst = BigDecimal.ZERO;
		private BigDecimal somaBaseIss = BigDecimal.ZERO;
		private BigDecimal somaVlrIss = BigDecimal.ZERO;
		private BigDecimal somaVlrTot = BigDecimal.ZERO;
		private BigDecimal somaDesconto = BigDecimal.ZERO;

	}

	private static class ParamsSomaItens {
		private DynamicVO cabVO;
		private DynamicVO topVO;
		private DynamicVO tpvVO;
		private JdbcWrapper jdbcWrapper;
	}


}
