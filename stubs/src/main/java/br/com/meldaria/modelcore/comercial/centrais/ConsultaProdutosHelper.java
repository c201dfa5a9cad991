// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.ConsultaProdutosHelper: the core's stock details and volumes of the product consult (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public class ConsultaProdutosHelper {
	public static final SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	/** What the stock details are asked for. */
	public static class DetalhesEstoqueParam {
		private ServiceContext ctx;
		private EntityFacade dwfFacade;
		private JdbcWrapper jdbcWrapper;
		private String prefixConfConsultaProdutos;

		public void setCtx(ServiceContext ctx) {
			this.ctx = ctx;
		}

		public void setDwfFacade(EntityFacade dwfFacade) {
			this.dwfFacade = dwfFacade;
		}

		public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
			this.jdbcWrapper = jdbcWrapper;
		}

		public void setPrefixConfConsultaProdutos(String prefixConfConsultaProdutos) {
			this.prefixConfConsultaProdutos = prefixConfConsultaProdutos;
		}
	}

	/** The core's stock details by location, control and company: the answer is left empty. */
	public static void getDetalhesEstoques(DetalhesEstoqueParam param) throws Exception {
	}

	/** The core's volumes of the product: none are added. */
	public static void mandarVolumes(BigDecimal codProd, Element dados, JdbcWrapper jdbc) throws Exception {
	}
}
