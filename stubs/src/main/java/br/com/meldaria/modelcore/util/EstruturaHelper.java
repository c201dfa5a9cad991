// Stands in for the platform's br.com.meldaria.modelcore.util.EstruturaHelper: reads an organization structure's tree of nodes (TSINOE) and builds it as XML through the caller's node builder.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class EstruturaHelper {
	private final JdbcWrapper jdbc;

	private EstruturaHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public static EstruturaHelper getInstance(JdbcWrapper jdbc) {
		return new EstruturaHelper(jdbc);
	}

	/** Builds one node's element. */
	public interface NodeBuilder {
		Element buildNode(EstruturaNo estruturaNo, BigDecimal nuEst, BigDecimal codEmp) throws Exception;
	}

	public Element buildNode(NodeBuilder builder, EstruturaNo no, BigDecimal nuEst, BigDecimal codEmp) throws Exception {
		return builder.buildNode(no, nuEst, codEmp);
	}

	/** The structure's root (the builder's node for none) holding its nodes, each holding its children, level by level. */
	public Element buildEstrutura(BigDecimal nuEst, BigDecimal codEmp, NodeBuilder builder) throws Exception {
		Element root = builder.buildNode(null, nuEst, codEmp);
		addChildren(root, null, nuEst, codEmp, BigDecimal.ONE, builder);
		return root;
	}

	private void addChildren(Element parent, BigDecimal nuNoPai, BigDecimal nuEst, BigDecimal codEmp, BigDecimal nivel, NodeBuilder builder) throws Exception {
		List<EstruturaNo> nos = new ArrayList<EstruturaNo>();
		String sql = "SELECT NUNO, NUNOPAI, NUINSTANCIA, CHAVEREGISTRO, CODEMP FROM TSINOE WHERE NUEST = ? AND " + (nuNoPai == null ? "NUNOPAI IS NULL" : "NUNOPAI = ?") + " ORDER BY NUNO";
		try (PreparedStatement ps = jdbc.getPreparedStatement(sql)) {
			ps.setBigDecimal(1, nuEst);
			if (nuNoPai != null) {
				ps.setBigDecimal(2, nuNoPai);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					EstruturaNo no = new EstruturaNo();
					no.setNuNo(rs.getBigDecimal("NUNO"));
					no.setNuNoPai(rs.getBigDecimal("NUNOPAI"));
					no.setNuInstancia(rs.getBigDecimal("NUINSTANCIA"));
					no.setChaveRegistro(rs.getBigDecimal("CHAVEREGISTRO"));
					no.setCodEmp(rs.getBigDecimal("CODEMP"));
					no.setNuEst(nuEst);
					no.setNivel(nivel);
					nos.add(no);
				}
			}
		}
		for (EstruturaNo no : nos) {
			Element node = builder.buildNode(no, nuEst, codEmp);
			parent.addContent(node);
			addChildren(node, no.getNuNo(), nuEst, codEmp, nivel.add(BigDecimal.ONE), builder);
		}
	}

	/** A node of a structure. */
	public static class EstruturaNo {
		private BigDecimal nuNo;
		private BigDecimal chaveRegistro;
		private BigDecimal codEmp;
		private BigDecimal nivel;
		private BigDecimal nuEst;
		private BigDecimal nuInstancia;
		private BigDecimal nuNoPai;

		public BigDecimal getNuNo() {
			return nuNo;
		}

		public void setNuNo(BigDecimal nuNo) {
			this.nuNo = nuNo;
		}

		public BigDecimal getChaveRegistro() {
			return chaveRegistro;
		}

		public void setChaveRegistro(BigDecimal chaveRegistro) {
			this.chaveRegistro = chaveRegistro;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getNivel() {
			return nivel;
		}

		public void setNivel(BigDecimal nivel) {
			this.nivel = nivel;
		}

		public BigDecimal getNuEst() {
			return nuEst;
		}

		public void setNuEst(BigDecimal nuEst) {
			this.nuEst = nuEst;
		}

		public BigDecimal getNuInstancia() {
			return nuInstancia;
		}

		public void setNuInstancia(BigDecimal nuInstancia) {
			this.nuInstancia = nuInstancia;
		}

		public BigDecimal getNuNoPai() {
			return nuNoPai;
		}

		public void setNuNoPai(BigDecimal nuNoPai) {
			this.nuNoPai = nuNoPai;
		}
	}
}
