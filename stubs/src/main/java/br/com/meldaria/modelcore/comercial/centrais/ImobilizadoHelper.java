// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper: the fixed-asset engine (a plain stand-in: no depreciation found, asset values left as they are).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ImobilizadoHelper {
	public void setJdbcWrapper(JdbcWrapper jdbc) {
	}

	/** Refuses an apportionment whose assets were depreciated: none are here. */
	public void hasDepreciacao(BigDecimal nuRateio) throws Exception {
	}

	public void carregarNota(DynamicVO cabecalhoVO) throws Exception {
	}

	/** Recalculates the asset's values from the note's item: left as they are. */
	public void calcularValoresImobilizado(DynamicVO imobilizadoVO, DynamicVO itemNotaVO, DynamicVO topVO, EntityFacade facade) throws Exception {
	}
	public static class Bem {
		public Object setCodBem(String p0) throws Exception {
			return null;
		}

		public Object setDescrBem(String p0) throws Exception {
			return null;
		}

		public Object setDescrAbrev(String p0) throws Exception {
			return null;
		}

		public Object setCodDepto(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setOrdemBem(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setBemEhNovo(boolean p0) throws Exception {
			return null;
		}

		public Object setDtInicioDep(java.sql.Timestamp p0) throws Exception {
			return null;
		}

		public Object setDtFimDep(java.sql.Timestamp p0) throws Exception {
			return null;
		}
	}

	public static class ParamImobilizado {
		public Object setAtualBem(String p0) throws Exception {
			return null;
		}

		public Object setNunota(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setCodProd(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setSequencia(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setCodEmp(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setCodEmpNegoc(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setCodUsuLogado(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setBens(java.util.Collection p0) throws Exception {
			return null;
		}

		public Object setBensDeletados(java.util.Collection p0) throws Exception {
			return null;
		}
	}

	public Object atualizaImobilizado(ParamImobilizado p0) throws Exception {
		return null;
	}
}
