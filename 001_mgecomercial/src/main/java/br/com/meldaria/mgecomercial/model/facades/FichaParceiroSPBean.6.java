package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {
   private class Nota {
      BigDecimal nuNota;
      BigDecimal valorNota;
      Timestamp dtNegociacao;
   }

   private class ConfigColunasRentabilidade {
      BigDecimal maiorIgual;
      BigDecimal maior;
      BigDecimal menorIgual;
      BigDecimal menor;
      BigDecimal corForaDosValores;
      BigDecimal corMaiorIgual;
      BigDecimal corMenorIgual;
   }

   public void getGiroNegociacoes(ServiceContext ctx) throws MGEModelException {
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbcWrapper = null;

      try {
         // B2B mode is detected by the session having a contact code; in that mode every period's
         // colour is forced to 255 further down.
         boolean isB2bMode = ((AuthenticationInfo)ctx.getAutentication()).getCodContato() != null;
         Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
         String resourceID = XMLUtils.getRequiredAttributeAsString(criterio, "resourceID");
         String identificador = "GiroNegociacoes:" + resourceID;
         // Web-order screens always count only 'P' movement types, overriding whatever the saved
         // configuration says.
         Boolean isPedidoWeb = resourceID.equals("br.com.meldaria.FichaDeParceirosW");
         BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARC");
         BigDecimal codParcMatriz = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPARCMATRIZ");
         BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
         hnd = JapeSession.open();
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
         jdbcWrapper.openSession();
         // Without a partner, only the manager and rentability flags at the end are returned.
         if (codParc != null) {
            Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, identificador);
            if (configuracao == null) {
               configuracao = this.getDefaultConfigGiroNegociacoes();
            }

            Map<String, Object> paransFromView = this.parseConfiguracoesGiroNegociacoes(configuracao, codParc);
            if (isPedidoWeb) {
               paransFromView.put("tiposMovimentos", "'P'");
            }

            String tipoPeriodo = (String)paransFromView.get("tipoPeriodo");
            BigDecimal qtdPeriodo = (BigDecimal)paransFromView.get("qtdPeriodo");
            String periodoFechado = (String)paransFromView.get("periodoFechado");
            XMLUtils.addContentElement(ctx.getBodyElement(), "modoInicial", (String)paransFromView.get("modoInicial"));
            // Calendar field used to step through the periods (YEAR, MONTH, WEEK_OF_MONTH or DAY_OF_MONTH)
            int fieldCalc = 0;
            int valorCalc = 0;
            int incrementoData = 1;
            String descrPeriodo = null;
            valorCalc = qtdPeriodo.intValue();
            if ("S".equalsIgnoreCase(tipoPeriodo)) {
               fieldCalc = 4;
               descrPeriodo = "ª Semana";
            } else if ("Q".equalsIgnoreCase(tipoPeriodo)) {
               fieldCalc = 5;
               incrementoData = 15;
               if (!"S".equalsIgnoreCase(periodoFechado)) {
                  // For open (rolling) fortnights the step field is DAY_OF_MONTH, so the count is
                  // turned into days. For example, 4 fortnights become 60 days back from today.
                  valorCalc *= incrementoData;
               }

               descrPeriodo = "ª Quinzena";
            } else if ("M".equalsIgnoreCase(tipoPeriodo)) {
               fieldCalc = 2;
               descrPeriodo = "º Mês";
            } else {
               // Only S, Q, M and A are accepted. Any other period type aborts the request with a
               // registered error.
               if (!"A".equalsIgnoreCase(tipoPeriodo)) {
                  throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00559", new IllegalArgumentException("Tipo de período não definido"));
               }

               fieldCalc = 1;
               descrPeriodo = "º Ano";
            }

            DynamicVO parceiroVO;
            if (codParcMatriz != null) {
               parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParcMatriz});
            } else {
               parceiroVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
            }

            Calendar calInicial = new GregorianCalendar();
            Calendar calFinal = null;
            Element periodosEle = new Element("periodos");
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yy");
            RentabilidadeHelpper helpper = new RentabilidadeHelpper();
            helpper.setCamposDataImpostos("DTNEG", "DTINICIAL", "DTFINAL", false);
            StringBuffer sqlRentab = helpper.parseQueryRentabilidade(jdbcWrapper);
            sqlRentab.append(" AND ").append(this.buildFiltroNotasPedidos(paransFromView, "TGFTOP"));
            sqlRentab.append(" AND TGFCAB.CODPARC = :CODPARC ");
            sqlRentab.append(" AND TGFCAB.DTNEG >= :DTINICIAL");
            sqlRentab.append(" AND TGFCAB.DTNEG <= :DTFINAL ");
            sqlRentab.append("${WHERE_CENTRAL_CERTIFICACAO}");
            Collection params = new ArrayList();
            Collection<CentralCertificacaoInfo> entidades = new ArrayList();
            entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));
            this.adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sqlRentab);
            NativeSql queryRentabilidade = new NativeSql(jdbcWrapper);
            queryRentabilidade.appendSql(sqlRentab.toString());
            queryRentabilidade.setReuseStatements(true);
            // With a parent partner, CODPARC is left unbound here and is set for each branch
            // inside the period loop instead.
            if (codParcMatriz == null) {
               queryRentabilidade.setNamedParameter("CODPARC", codParc);
            }

            queryRentabilidade.addParameter(params);
            FichaParceiroSPBean.ConfigColunasRentabilidade configColunas = (FichaParceiroSPBean.ConfigColunasRentabilidade)paransFromView.get("configColunas");
            Element notasPendentes = new Element("notasPendentes");
            FichaParceiroSPBean.Nota ultimaNotaNegociada = null;
            FichaParceiroSPBean.Nota maiorNotaNegociada = null;
            Element totalNotas = new Element("totalNotas");
            NativeSql queryGiroNegociacoes = this.buildQueryGiroNegociacoes(jdbcWrapper, paransFromView, codUsuLogado, identificador);
            queryGiroNegociacoes.setReuseStatements(true);
            if (codParcMatriz != null) {
               // The partner filter is rewritten so that notes from every partner under the parent
               // are included in one query.
               StringUtils.replaceString("TGFCAB.CODPARC = :CODPARC", "PAR.CODPARCMATRIZ = :CODPARC", queryGiroNegociacoes.getSqlBuf(), false);
               queryGiroNegociacoes.setNamedParameter("CODPARC", codParcMatriz);
            } else {
               queryGiroNegociacoes.setNamedParameter("CODPARC", codParc);
            }

            // A closed calendar range includes the current, still-running period, so one fewer
            // step back is needed. For example, 3 months means the two previous months plus the
            // current one.
            if ("S".equalsIgnoreCase(periodoFechado)) {
               --valorCalc;
            }

            Locale locale = new Locale("pt", "BR");
            Timestamp now = null;
            int mesAtual = 0;
            int p = 0;

            // Periods are produced oldest first. In rolling mode, i doubles as the label, so the
            // oldest period is "N", counting down to "1" for the most recent.
            for(int i = qtdPeriodo.intValue(); i > 0; --i) {
               if ("S".equalsIgnoreCase(periodoFechado)) {
                  // Closed mode: on the first pass, find the start of the oldest period. On later
                  // passes, advance from the previous period.
                  if (calFinal == null) {
                     calFinal = new GregorianCalendar();
                     if (fieldCalc == 5) {
                        calInicial.setTimeInMillis(TimeUtils.getNow().getTime());
                        // Starts from the last day of the current month and walks back one
                        // half-month boundary per iteration (last day, 15, 1, previous month's 15,
                        // ...), valorCalc + 1 times.
                        calInicial.set(5, calInicial.getActualMaximum(5));

                        // For example, on 20 March with valorCalc 1: the date goes 31 → 15 → 1
                        // March. With valorCalc 2, it continues to 15 February, and then the check
                        // below moves it to 16 February.
                        for(int j = 0; j <= valorCalc; ++j) {
                           if (calInicial.get(5) > 15) {
                              calInicial.set(5, 15);
                           } else if (calInicial.get(5) == 1) {
                              calInicial.add(2, -1);
                              calInicial.set(5, 15);
                           } else {
                              calInicial.set(5, 1);
                           }
                        }

                        // Landing on day 15 means the period is a second half, which starts on the
                        // 16th.
                        if (calInicial.get(5) == 15) {
                           calInicial.add(5, 1);
                        }

                        calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                     } else if (fieldCalc == 4) {
                        // Weekly ranges are anchored on the first day of the current week and
                        // moved back a whole week per step.
                        now = getFirstDayOfWeek(TimeUtils.getNow());

                        for(int j = 0; j < valorCalc; ++j) {
                           Calendar cal = new GregorianCalendar();
                           cal.setTimeInMillis(now.getTime());
                           cal.add(4, -1);
                           now = new Timestamp(cal.getTimeInMillis());
                        }

                        calInicial.setTimeInMillis(now.getTime());
                     } else {
                        calInicial.add(fieldCalc, -valorCalc);
                        calFinal.add(fieldCalc, -valorCalc);
                     }
                  } else if (fieldCalc == 5) {
                     // The next fortnight begins the day after the previous period ended.
                     calInicial.setTimeInMillis(calFinal.getTimeInMillis());
                     calInicial.add(fieldCalc, 1);
                     calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                  } else if (fieldCalc == 4) {
                     calInicial.setTimeInMillis(calFinal.getTimeInMillis());
                     calInicial.add(5, 1);
                  } else {
                     calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                     calInicial.add(fieldCalc, incrementoData);
                     calFinal.add(fieldCalc, incrementoData);
                  }

                  // Snap the range to whole calendar units: a full year (January 1 to December
                  // 31), a full month, or a half-month (1–15 or 16 to the last day).
                  if (fieldCalc == 1) {
                     calInicial.set(2, 0);
                     calInicial.set(5, 1);
                     calFinal.set(2, 11);
                     calFinal.set(5, calFinal.getActualMaximum(5));
                  } else if (fieldCalc == 2) {
                     calInicial.set(5, 1);
                     calFinal.set(5, calFinal.getActualMaximum(5));
                  } else if (fieldCalc == 5) {
                     if (calInicial.get(5) > 15) {
                        calFinal.set(5, calFinal.getActualMaximum(5));
                     } else {
                        calFinal.set(5, 15);
                     }
                  } else {
                     // The weekly branch depends on now having been set on the first weekly
                     // iteration. It reuses that object to compute the week's last day.
                     now.setTime(calInicial.getTimeInMillis());
                     calFinal.setTimeInMillis(getLastDayOfWeek(now).getTime());
                  }
               } else {
                  if (calFinal != null) {
                     calInicial.setTimeInMillis(calFinal.getTimeInMillis());
                  } else {
                     calFinal = new GregorianCalendar();
                     calInicial.add(fieldCalc, -valorCalc);
                  }

                  // Rolling mode: each period is incrementoData units long. Its start is moved one
                  // day past the previous end, so inclusive bounds never count a day twice.
                  calFinal.setTimeInMillis(calInicial.getTimeInMillis());
                  calFinal.add(fieldCalc, incrementoData);
                  calInicial.add(5, 1);
                  // The most recent rolling period always ends at the current moment.
                  if (i == 1) {
                     calFinal.setTimeInMillis(System.currentTimeMillis());
                  }
               }

               Timestamp dtInicial = new Timestamp(calInicial.getTimeInMillis());
               Timestamp dtFinal = new Timestamp(calFinal.getTimeInMillis());
               // Both bounds are truncated to midnight and used inclusively by the query.
               queryGiroNegociacoes.setNamedParameter("DTINICIAL", TimeUtils.clearTime(dtInicial));
               queryGiroNegociacoes.setNamedParameter("DTFINAL", TimeUtils.clearTime(dtFinal));
               Element notas = new Element("notas");
               ResultSet rs = queryGiroNegociacoes.executeQuery();
               BigDecimal totalNegociado = BigDecimal.ZERO;
               int qtdNotas = 0;

               while(rs.next()) {
                  String tipoMovimento = rs.getString("TIPMOV");
                  ++qtdNotas;
                  boolean pendente = "S".equals(rs.getString("PENDENTE"));
                  boolean notaConfirmada = "L".equals(rs.getString("STATUSNOTA"));
                  BigDecimal nuNota = rs.getBigDecimal("NUNOTA");
                  BigDecimal valorNota = rs.getBigDecimal("VALORNOTA");
                  Timestamp dtNegociacao = rs.getTimestamp("DTNEG");
                  Element nota = new Element("nota");
                  nota.setAttribute("nuNota", nuNota.toString());
                  notas.addContent(nota);
                  // Precedence is (order and pending) or not confirmed. Any unconfirmed note is
                  // listed as pending, whatever its type.
                  if ("P".equals(tipoMovimento) && pendente || !notaConfirmada) {
                     Element notaPendente = new Element("notaPendente");
                     notaPendente.setAttribute("nuNota", nuNota.toString());
                     notasPendentes.addContent(notaPendente);
                  }

                  // Keeps the note with the latest negotiation date across all periods. On equal
                  // dates, the first one read stays.
                  if (ultimaNotaNegociada == null) {
                     ultimaNotaNegociada = new FichaParceiroSPBean.Nota();
                     ultimaNotaNegociada.nuNota = nuNota;
                     ultimaNotaNegociada.valorNota = valorNota;
                     ultimaNotaNegociada.dtNegociacao = dtNegociacao;
                  } else if (dtNegociacao.after(ultimaNotaNegociada.dtNegociacao)) {
                     ultimaNotaNegociada.nuNota = nuNota;
                     ultimaNotaNegociada.valorNota = valorNota;
                     ultimaNotaNegociada.dtNegociacao = dtNegociacao;
                  }

                  if (valorNota != null) {
                     // Returns ('D') reduce the period total, and every other type adds to it.
                     // Notes with no value are counted in the quantity but never affect totals or
                     // the largest note.
                     if ("D".equals(tipoMovimento)) {
                        totalNegociado = totalNegociado.subtract(valorNota);
                     } else {
                        totalNegociado = totalNegociado.add(valorNota);
                     }

                     if (maiorNotaNegociada == null) {
                        maiorNotaNegociada = new FichaParceiroSPBean.Nota();
                        maiorNotaNegociada.nuNota = nuNota;
                        maiorNotaNegociada.valorNota = valorNota;
                        maiorNotaNegociada.dtNegociacao = dtNegociacao;
                     } else if (valorNota.doubleValue() > maiorNotaNegociada.valorNota.doubleValue()) {
                        maiorNotaNegociada.nuNota = nuNota;
                        maiorNotaNegociada.valorNota = valorNota;
                        maiorNotaNegociada.dtNegociacao = dtNegociacao;
                     }
                  }

                  // A clone is added because the original element already belongs to this period's
                  // notes list, and a JDOM element can have only one parent.
                  totalNotas.addContent((Element)nota.clone());
               }

               JdbcUtils.closeResultSet(rs);
               Element periodo = new Element("periodo");
               periodo.addContent(notas);
               XMLUtils.addContentElement(periodo, "potencial", parceiroVO.asBigDecimalOrZero("POTENCIALNEG").toString());
               if ("S".equalsIgnoreCase(periodoFechado)) {
                  // p numbers successive periods inside the same month. It restarts at a month
                  // change, and for fortnights it is derived from the start day (first or second
                  // half).
                  if (calFinal.get(2) != mesAtual) {
                     if (fieldCalc == 5) {
                        if (calInicial.get(5) > 15) {
                           p = 2;
                        } else {
                           p = 1;
                        }
                     } else {
                        p = 1;
                     }
                  } else {
                     ++p;
                  }

                  if (fieldCalc == 1) {
                     XMLUtils.addContentElement(periodo, "descricao", Integer.valueOf(calFinal.get(1)));
                  } else if (fieldCalc == 2) {
                     XMLUtils.addContentElement(periodo, "descricao", calFinal.getDisplayName(2, 2, locale) + "/" + calFinal.get(1));
                  } else if (fieldCalc == 5) {
                     XMLUtils.addContentElement(periodo, "descricao", p + descrPeriodo + " " + calFinal.getDisplayName(2, 2, locale) + "/" + calFinal.get(1));
                  } else {
                     // The weekly label uses the week-of-month of the period's last day.
                     XMLUtils.addContentElement(periodo, "descricao", calFinal.get(4) + descrPeriodo + " " + calFinal.getDisplayName(2, 2, locale) + "/" + calFinal.get(1));
                  }
               } else {
                  XMLUtils.addContentElement(periodo, "descricao", i + descrPeriodo);
               }

               // Remembered so the next period can tell whether it falls in the same month.
               mesAtual = calFinal.get(2);
               XMLUtils.addContentElement(periodo, "dtInicial", dtFormat.format(dtInicial));
               XMLUtils.addContentElement(periodo, "dtFinal", dtFormat.format(dtFinal));
               XMLUtils.addContentElement(periodo, "totalNegociado", totalNegociado.toString());
               XMLUtils.addContentElement(periodo, "quantidade", String.valueOf(qtdNotas));
               queryRentabilidade.setNamedParameter("DTINICIAL", TimeUtils.clearTime(dtInicial));
               queryRentabilidade.setNamedParameter("DTFINAL", TimeUtils.clearTime(dtFinal));
               Collection<BigDecimal> parceiros = null;
               BigDecimal perRentab = BigDecimal.ZERO;
               BigDecimal vlrRentab = BigDecimal.ZERO;
               BigDecimal vlrVenda = BigDecimal.ZERO;
               if (codParcMatriz != null) {
                  // Rentability is summed over every branch of the parent partner, one query
                  // execution per branch.
                  parceiros = this.getParceirosPorParceiroMatriz(dwfEntityFacade, codParcMatriz);
               } else {
                  parceiros = new ArrayList();
                  parceiros.add(codParc);
               }

               for(BigDecimal codParcCorrente : parceiros) {
                  queryRentabilidade.setNamedParameter("CODPARC", codParcCorrente);
                  ResultSet rsRentabilidade = null;

                  try {
                     rsRentabilidade = queryRentabilidade.executeQuery();
                     if (rsRentabilidade.next()) {
                        vlrVenda = vlrVenda.add(BigDecimalUtil.getValueOrZero(rsRentabilidade.getBigDecimal("VALORVENDA")));
                        vlrRentab = vlrRentab.add(BigDecimalUtil.getValueOrZero(rsRentabilidade.getBigDecimal("LUCRO")));
                     }
                  } finally {
                     JdbcUtils.closeResultSet(rsRentabilidade);
                  }
               }

               // Percentage is profit over sales × 100, rounded to 2 places. For example, profit
               // 25 on sales 200 gives 12.50. With zero sales it stays 0.
               if (vlrVenda.doubleValue() != 0.0) {
                  perRentab = BigDecimalUtil.getRounded(vlrRentab.doubleValue() / vlrVenda.doubleValue() * 100.0, 2);
               }

               XMLUtils.addContentElement(periodo, "vlrRentab", BigDecimalUtil.getValueOrZero(vlrRentab).toString());
               XMLUtils.addContentElement(periodo, "perRentab", perRentab.toString());
               BigDecimal corColuna = BigDecimal.ZERO;
               // Thresholds are compared as truncated integers, so 12.7% is tested as 12. Order of
               // checks: at or below menorIgual takes corMenorIgual. Strictly between maior and
               // menor takes corForaDosValores. Otherwise, at or above maiorIgual takes
               // corMaiorIgual. If none apply, the colour is 0.
               if (configColunas.menorIgual == null || configColunas.menorIgual.intValue() < perRentab.intValue()) {
                  if (configColunas.maior != null && configColunas.menor != null && configColunas.maior.intValue() < perRentab.intValue() && configColunas.menor.intValue() > perRentab.intValue()) {
                     corColuna = configColunas.corForaDosValores;
                  } else if (configColunas.maiorIgual != null && configColunas.maiorIgual.intValue() <= perRentab.intValue()) {
                     corColuna = configColunas.corMaiorIgual;
                  }
               } else {
                  corColuna = configColunas.corMenorIgual;
               }

               XMLUtils.addContentElement(periodo, "cor", isB2bMode ? "255" : corColuna.toString());
               periodosEle.addContent(periodo);
            }

            Element ultimaNotaNegociadaElem = new Element("ultimaNotaNegociada");
            if (ultimaNotaNegociada != null) {
               ultimaNotaNegociadaElem.setAttribute("nuNota", BigDecimalUtil.getValueOrZero(ultimaNotaNegociada.nuNota).toString());
               ultimaNotaNegociadaElem.setAttribute("dtNeg", dtFormat.format(ultimaNotaNegociada.dtNegociacao));
               ultimaNotaNegociadaElem.setAttribute("vlrNota", BigDecimalUtil.getValueOrZero(ultimaNotaNegociada.valorNota).toString());
            }

            ctx.getBodyElement().addContent(ultimaNotaNegociadaElem);
            Element maiorNotaNegociadaElem = new Element("maiorNotaNegociada");
            if (maiorNotaNegociada != null) {
               maiorNotaNegociadaElem.setAttribute("nuNota", BigDecimalUtil.getValueOrZero(maiorNotaNegociada.nuNota).toString());
               maiorNotaNegociadaElem.setAttribute("dtNeg", dtFormat.format(maiorNotaNegociada.dtNegociacao));
               maiorNotaNegociadaElem.setAttribute("vlrNota", BigDecimalUtil.getValueOrZero(maiorNotaNegociada.valorNota).toString());
            }

            ctx.getBodyElement().addContent(maiorNotaNegociadaElem);
            ctx.getBodyElement().addContent(totalNotas);
            ctx.getBodyElement().addContent(notasPendentes);
            ctx.getBodyElement().addContent(periodosEle);
            ctx.getBodyElement().setAttribute("tipoGrafico", StringUtils.getNullAsEmpty(paransFromView.get("tipoGrafico")));
            BigDecimal corPotencialCompra = (BigDecimal)paransFromView.get("corPotencialCompra");
            if (corPotencialCompra != null) {
               XMLUtils.addContentElement(ctx.getBodyElement(), "corPotencialCompra", corPotencialCompra);
            }
         }

         // These flags are returned even when no partner was requested.
         XMLUtils.addContentElement(ctx.getBodyElement(), "ehGerenteEstoque", String.valueOf(UsuarioUtil.getTiposDeGerente(codUsuLogado).indexOf("E") > -1));
         DynamicVO usuarioVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsuLogado);
         String podeExibirRentabilidade = StringUtils.getNullAsEmpty(usuarioVO.asString("EXIBIRVALANALRENT"));
         XMLUtils.addContentElement(ctx.getBodyElement(), "podeExibirRentabilidade", Boolean.valueOf("S".equalsIgnoreCase(podeExibirRentabilidade)));
      } catch (Exception e) {
         MGEModelException.throwMe(e);
      } finally {
         // The session and the JDBC session are released on every path, including failures.
         JapeSession.close(hnd);
         if (jdbcWrapper != null) {
            jdbcWrapper.closeSession();
         }

      }

   }

   /**
    * Describes one entity restriction for the certification filter: the foreign instance name, the
    * table alias, and the foreign-key column used in the WHERE clause.
    */
   private class CentralCertificacaoInfo {
      private String nomeInstanciaEstrangeira;
      private String alias;
      private String campoFK;

      public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
         this.nomeInstanciaEstrangeira = instanciaEstrangeira;
         this.alias = alias;
         this.campoFK = campoFK;
      }

      public String getNomeInstanciaEstrangeira() {
         return this.nomeInstanciaEstrangeira;
      }

      public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
         this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
      }

      public String getAlias() {
         return this.alias;
      }

      public void setAlias(String alias) {
         this.alias = alias;
      }

      public String getCampoFK() {
         return this.campoFK;
      }

      public void setCampoFK(String campoFK) {
         this.campoFK = campoFK;
      }
   }
}
