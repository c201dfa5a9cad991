// Stands in for the platform's br.com.meldaria.modelcore.comercial.ect.ServicosECT: the postal service (ECT) tracking client (plain stand-in).
package br.com.meldaria.modelcore.comercial.ect;

public class ServicosECT {

	public static class RastreamentoParam {
		public void setUsuarioECT(String p0) throws Exception {
		}

		public void setSenhaECT(String p0) throws Exception {
		}

		public void addIndentificador(String p0) throws Exception {
		}
	}

	public static class RastreamentoResponse {
		public boolean temErro() throws Exception {
			return false;
		}

		public org.jdom.Element buildElement() throws Exception {
			return null;
		}
	}

	public br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoResponse getRastreamento(br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoParam p0) throws Exception {
		return null;
	}
}
