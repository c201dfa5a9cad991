// Stands in for the platform's br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper: the engine that writes EDI remittance files (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Collection;

public class IntercambioEletronicoDadosHelper {

	/** A value given to a layout's parameter. */
	public static class Parametro {
		private BigDecimal codigo;
		private String nome;
		private Object valor;

		public void setCodigo(BigDecimal codigo) {
			this.codigo = codigo;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public void setValor(Object valor) {
			this.valor = valor;
		}
	}

	/** The file written, or the notice that it went by e-mail. */
	public static class ArquivoRemessaInfo {
		private String nome;
		private byte[] bytes = new byte[0];
		private boolean enviadoEmail;

		public String getNome() {
			return nome;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public boolean isEnviadoEmail() {
			return enviadoEmail;
		}
	}

	/** The engine writes no file here: an empty file, not sent. */
	public ArquivoRemessaInfo gerarArquivoRemessa(Collection<Parametro> params, BigDecimal codLayout, String emails) throws Exception {
		return new ArquivoRemessaInfo();
	}
}
