/*
 * Loads an electronic-invoice scheduling entry's settings from a task record and its XML
 * configuration, then uses them to reschedule the task and to queue HTML notification e-mails
 * about the invoices a run handled. A caller builds an instance from a task VO, which fills the
 * key fields and the flags through carregar. It then calls agendarProximaExecucao to record the
 * run and the next trigger time, and enviarEmail to pick a subject and body from the service type
 * and the invoice list. enviarEmail writes one queued message per recipient, and each body ends
 * with an optional branding footer controlled by a system parameter.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

/**
 * Holds one scheduled task's settings in mutable fields that carregar fills and that the e-mail
 * and rescheduling methods read, so those methods depend on carregar having run first, which the
 * constructor guarantees.
 */
public class AgendamentoEnvioNotaConfig {
   /**
    * The same literal is repeated in getTipoAgendamento and in the primary key built by
    * agendarProximaExecucao, so all three must stay equal for the task lookup to match this type.
    */
   public static final String TIPO_AGENDAMENTO = "ENF";
   private BigDecimal nuAgendamento;
   private BigDecimal sequencia;
   private BigDecimal codEmp;
   /**
    * Zero when the XML node is missing but the parametros element exists. It stays null when no
    * parametros element was found at all.
    */
   private BigDecimal tolerancia;
   /**
    * Recipient list, separated by commas, semicolons or both. A null or empty value makes
    * enviarEmail do nothing.
    */
   private String listaEmail;
   private String listaTop;
   private boolean imprimirAoAutorizar;
   private boolean enviarEmail;
   private String tipoEnvioEmail;
   /**
    * Decides, for service types outside 3 to 7 with a non-empty invoice list, whether the e-mail
    * lists pending invoices (false) or a detailed status table (true).
    */
   private boolean enviarNotasProcessadas;
   private boolean enviarNotasPendenteRetorno;
   private String justificativaCancelamento;
   private String justificativaInutilizacao;
   /**
    * Read like tolerancia: zero when the node is missing, null when the whole parametros element
    * is absent.
    */
   private BigDecimal prazoCancelamento;

   public BigDecimal getNuAgendamento() {
      return this.nuAgendamento;
   }

   public void setNuAgendamento(BigDecimal nuAgendamento) {
      this.nuAgendamento = nuAgendamento;
   }

   public BigDecimal getSequencia() {
      return this.sequencia;
   }

   public void setSequencia(BigDecimal sequencia) {
      this.sequencia = sequencia;
   }

   public BigDecimal getCodEmp() {
      return this.codEmp;
   }

   public void setCodEmp(BigDecimal codEmp) {
      this.codEmp = codEmp;
   }

   public BigDecimal getTolerancia() {
      return this.tolerancia;
   }

   public void setTolerancia(BigDecimal tolerancia) {
      this.tolerancia = tolerancia;
   }

   public String getListaEmail() {
      return this.listaEmail;
   }

   public void setListaEmail(String listaEmail) {
      this.listaEmail = listaEmail;
   }

   public String getListaTop() {
      return this.listaTop;
   }

   public void setListaTop(String listaTop) {
      this.listaTop = listaTop;
   }

   public boolean isImprimirAoAutorizar() {
      return this.imprimirAoAutorizar;
   }

   public void setImprimirAoAutorizar(boolean imprimirAoAutorizar) {
      this.imprimirAoAutorizar = imprimirAoAutorizar;
   }

   public boolean isEnviarEmail() {
      return this.enviarEmail;
   }

   public void setEnviarEmail(boolean enviarEmail) {
      this.enviarEmail = enviarEmail;
   }

   public String getTipoEnvioEmail() {
      return this.tipoEnvioEmail;
   }

   public void setTipoEnvioEmail(String tipoEnvioEmail) {
      this.tipoEnvioEmail = tipoEnvioEmail;
   }

   public boolean isEnviarNotasProcessadas() {
      return this.enviarNotasProcessadas;
   }

   public void setEnviarNotasProcessadas(boolean enviarNotasProcessadas) {
      this.enviarNotasProcessadas = enviarNotasProcessadas;
   }

   public boolean isEnviarNotasPendenteRetorno() {
      return this.enviarNotasPendenteRetorno;
   }

   public void setEnviarNotasPendenteRetorno(boolean enviarNotasPendenteRetorno) {
      this.enviarNotasPendenteRetorno = enviarNotasPendenteRetorno;
   }

   public String getJustificativaCancelamento() {
      return this.justificativaCancelamento;
   }

   public void setJustificativaCancelamento(String justificativaCancelamento) {
      this.justificativaCancelamento = justificativaCancelamento;
   }

   public String getJustificativaInutilizacao() {
      return this.justificativaInutilizacao;
   }

   public void setJustificativaInutilizacao(String justificativaInutilizacao) {
      this.justificativaInutilizacao = justificativaInutilizacao;
   }

   public BigDecimal getPrazoCancelamento() {
      return this.prazoCancelamento;
   }

   public void setPrazoCancelamento(BigDecimal prazoCancelamento) {
      this.prazoCancelamento = prazoCancelamento;
   }

   /**
    * Returns the same value as TIPO_AGENDAMENTO, for callers that use a method instead of the
    * constant.
    */
   public static String getTipoAgendamento() {
      return "ENF";
   }

   /**
    * Any exception thrown while reading the VO or its XML propagates, so no half-built instance
    * escapes.
    */
   public AgendamentoEnvioNotaConfig(DynamicVO vo) throws Exception {
      this.carregar(vo);
   }

   /**
    * Always overwrites the three key fields from the VO. The XML-backed fields are assigned only
    * when a parametros element exists. On a reload without one, they keep their earlier values,
    * and on first load they stay at the Java defaults (false for the flags, null for the rest).
    */
   public void carregar(DynamicVO vo) throws Exception {
      this.nuAgendamento = vo.asBigDecimal("NUAGENDAMENTO");
      this.sequencia = vo.asBigDecimal("SEQUENCIA");
      this.codEmp = vo.asBigDecimal("CODEMP");
      // The configuration XML comes from the helper, not from a column here, and a null result
      // simply skips every XML-backed field below.
      Element configAgendamento = AgendamentoTarefaHelper.getConfigAgendamento(vo);
      Element parametros = null;
      if (configAgendamento != null) {
         parametros = XMLUtils.getChild(configAgendamento, "parametros");
      }

      if (parametros != null) {
         // getValueOrZero turns a missing or unparsable tolerance into zero, so later arithmetic
         // on it never meets null once parametros was present.
         this.tolerancia = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "tolerancia"));
         this.listaEmail = XMLUtils.getContentChildAsString(parametros, "listaEmail");
         this.listaTop = XMLUtils.getContentChildAsString(parametros, "listaTop");
         this.imprimirAoAutorizar = XMLUtils.getContentChildAsBoolean(parametros, "imprimirAoAutorizar");
         this.enviarEmail = XMLUtils.getContentChildAsBoolean(parametros, "enviarEmail");
         this.tipoEnvioEmail = XMLUtils.getContentChildAsString(parametros, "tipoEnvioEmail");
         this.enviarNotasProcessadas = XMLUtils.getContentChildAsBoolean(parametros, "enviarNotasProcessadas");
         this.enviarNotasPendenteRetorno = XMLUtils.getContentChildAsBoolean(parametros, "enviarNotasPendenteRetorno");
         this.justificativaCancelamento = XMLUtils.getContentChildAsString(parametros, "justificativaCancelamento");
         this.justificativaInutilizacao = XMLUtils.getContentChildAsString(parametros, "justificativaInutilizacao");
         this.prazoCancelamento = BigDecimalUtil
               .getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "prazoCancelamento"));
      }

   }

   /**
    * Finds the task by the composite key (nuAgendamento, type literal, sequencia), so it needs
    * carregar to have set both numbers. It stamps the given time as the last execution and the
    * helper-computed time as the next, then writes the changed VO back through the entity.
    */
   public void agendarProximaExecucao(EntityFacade dwfEntityFacade, Timestamp ultimaExecucao) throws Exception {
      PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("AgendamentoTarefa",
            new Object[] { this.nuAgendamento, "ENF", this.sequencia });
      DynamicVO vo = (DynamicVO) entity.getValueObject();
      // The next trigger is computed from the VO before any property is changed, so the helper
      // sees the task's stored schedule rather than the new stamps.
      Timestamp proximaExecucao = AgendamentoTarefaHelper.getProximoDisparo(vo, ultimaExecucao);
      vo.setProperty("DHEXECUCAO", ultimaExecucao);
      vo.setProperty("DHPROXEXEC", proximaExecucao);
      // Without this write-back, the two properties set above would stay on the detached VO and
      // never reach the entity.
      entity.setValueObject((EntityVO) vo);
   }

   /**
    * Builds one subject and body, then queues one message per recipient. For example, service type
    * 4 with two invoice keys gives the "canceladas" subject and rows read from NotaCancelada. Type
    * 1 with invoices and enviarNotasProcessadas false gives the pending-send table. Any type with
    * a null or empty list gives the success message.
    */
   public void enviarEmail(EntityFacade dwfFacade, Collection<BigDecimal> notas, int tipoServico) throws Exception {
      // A null or empty recipient list skips all database reads and queuing, so the method returns
      // silently.
      if (this.listaEmail != null && !"".equals(this.listaEmail)) {
         List<String> destinatarios = this.getDestinatarios();
         // An input made only of separators, such as ";,;", yields no recipients. Returning here
         // avoids building a message and looking up the company for nobody.
         if (destinatarios.isEmpty()) {
            return;
         }

         String assunto = null;
         String mensagem = null;
         // Serviços 3 a 7 tratam notas pendentes de retorno
         if (tipoServico == 3 || tipoServico == 4 || tipoServico == 5 || tipoServico == 6 || tipoServico == 7) {
            // For these types, the variable mensagemPrincipal carries the headline text into the
            // shared table builder, while the service type picks the entity each row is read from.
            if (notas != null && !notas.isEmpty()) {
               String mensagemPrincipal = "";
               if (tipoServico == 3) {
                  assunto = "Notificação: Notas Pendente retorno foram Inutilizadas e excluídas.";
                  mensagemPrincipal = "<b> O agendador de notas eletrônicas inutilizou e excluiu as notas Pendente de Retorno abaixo:</b><br/><br/>";
                  mensagem = this.getMensagemEmailNotasPendenteRetorno(dwfFacade, notas, mensagemPrincipal, tipoServico);
               } else if (tipoServico == 4) {
                  assunto = "Notificação: Notas Pendente retorno foram canceladas.";
                  mensagemPrincipal = "<b> As notas notas pendente retorno abaixo foram canceladas:</b><br/><br/>";
                  mensagem = this.getMensagemEmailNotasPendenteRetorno(dwfFacade, notas, mensagemPrincipal, tipoServico);
               } else if (tipoServico == 5) {
                  assunto = "Notificação: Notas Pendente retorno alteraram o status.";
                  mensagemPrincipal = "<b>Atenção! As notas pendente de retorno abaixo estão com o status alterado, portanto não podem ser canceladas:</b><br/><br/>Favor verificar no sistema os motivos do status estar diferente de 'Pendente de Retorno'.<br>";
                  mensagem = this.getMensagemEmailNotasPendenteRetorno(dwfFacade, notas, mensagemPrincipal, tipoServico);
               } else if (tipoServico == 6) {
                  assunto = "Notificação: Notas Pendente Retorno fora do prazo de tolerância SEFAZ.";
                  mensagemPrincipal = "<b>Atenção! O agendador de notas eletrônicas NÃO pode processar as notas abaixo, pois estão fora do prazo de tolerância pela SEFAZ:</b><br/><br/>";
                  mensagem = this.getMensagemEmailNotasPendenteRetorno(dwfFacade, notas, mensagemPrincipal, tipoServico);
               } else if (tipoServico == 7) {
                  assunto = "Notificação: Notas que não foram canceladas";
                  mensagemPrincipal = "<b>Atenção! Não foi possível cancelar as Notas Pendente de Retorno mencionadas abaixo:</b><br/><br/>";
                  mensagem = this.getMensagemEmailNotasPendenteRetorno(dwfFacade, notas, mensagemPrincipal, tipoServico);
               }
            } else {
               assunto = "Notificação: Agendador executado com sucesso";
               mensagem = this.getMensagemEmailNotasEnviadas(dwfFacade, null);
            }
         } else if (notas != null && !notas.isEmpty()) {
            if (!this.enviarNotasProcessadas) {
               assunto = "Notificação: Notas com pendência de envio para SEFAZ";
               mensagem = this.getMensagemEmail(dwfFacade, notas);
            } else {
               assunto = "Notificação: Lista detalhadas notas processadas";
               mensagem = this.getMensagemEmailListaNotas(dwfFacade, notas);
            }
         } else {
            assunto = "Notificação: Agendador executado com sucesso";
            mensagem = this.getMensagemEmailNotasEnviadas(dwfFacade, null);
         }

         // The SMTP configuration is taken from this company's financial record by codEmp, read
         // once, and reused for every recipient.
         DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", this.codEmp);

         // All recipients get the same subject and body. Each gets its own queue row, so delivery
         // status is tracked per address.
         for (String destinatario : destinatarios) {
            this.criarEmailNaFila(dwfFacade, destinatario, assunto, mensagem, empresaVO.asBigDecimal("CODSMTP"));
         }

      }
   }

   /**
    * Normalises commas to semicolons, splits on semicolons, and keeps the trimmed entries that
    * StringUtils does not treat as empty. For example, "x;y,z" becomes three entries, while "x;;y"
    * gives two, because the empty piece between the semicolons is dropped.
    */
   private List<String> getDestinatarios() throws Exception {
      List<String> destinatarios = new ArrayList<>();
      String emailDest = this.listaEmail.replace(",", ";");
      String[] emails = emailDest.split(";");

      for (String m : emails) {
         if (StringUtils.getEmptyAsNull(m) != null) {
            destinatarios.add(m.trim());
         }
      }

      return destinatarios;
   }

   /**
    * Reads each invoice header by primary key and writes one row with the key, the company and
    * partner names (blank when null), and the value formatted with thousands grouping and two
    * decimals. A failed lookup propagates and aborts the whole e-mail.
    */
   private String getMensagemEmail(EntityFacade dwfFacade, Collection<BigDecimal> notas) throws Exception {
      StringBuffer messageBuf = new StringBuffer();
      messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");
      messageBuf.append(
            "<b>Atenção! O agendador de notas eletrônicas NÃO está conseguindo enviar as notas abaixo:</b><br/><br/>");
      messageBuf.append(
            "<table border=\"1\" border-style=\"solid\" style=\"width: 100%; font-family: verdana; font-size:12px; border-collapse: collapse\">");
      messageBuf.append("<tr>");
      messageBuf.append("\t<td align=\"right\"><b>").append("Nro. Nota").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Empresa").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Cliente").append("</b></td>");
      messageBuf.append("\t<td align=\"right\"><b>").append("Valor Nota").append("</b></td>");
      messageBuf.append("</tr>");

      for (BigDecimal nota : notas) {
         DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nota);
         messageBuf.append("<tr>");
         messageBuf.append("\t<td align=\"right\">").append(nota.toString()).append("</td>");
         messageBuf.append("\t<td align=\"left\">")
               .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
         messageBuf.append("\t<td align=\"left\">")
               .append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.RAZAOSOCIAL"))).append("</td>");
         messageBuf.append("\t<td align=\"right\">R$")
               .append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
         messageBuf.append("</tr>");
      }

      messageBuf.append("</table><br/>");
      messageBuf.append(
            "Favor verificar no sistema os motivos e tomar as providências antes que o prazo da SEFAZ finalize.<br>");
      messageBuf.append("As notas apresentadas nesse e-mail não serão mais enviadas pelo sistema.<br><br>");
      messageBuf.append(
            "<b>Mensagem gerada automaticamente pelo agendador de notas eletrônicas. Não responder.</b><br><br>");
      messageBuf.append("</body></html>");
      // The footer is appended after the closing html tag, so it sits outside the body markup that
      // was built above.
      this.insereLogoMeldariaSePermitido(messageBuf);
      return messageBuf.toString();
   }

   /**
    * Renders the same four-column table for service types 3 to 7, but reads rows from a different
    * entity per type. Type 3 uses the deleted-invoice entity and type 4 the cancelled-invoice
    * entity, both through a finder on NUNOTA. Every other type reads the live invoice header by
    * primary key.
    */
   private String getMensagemEmailNotasPendenteRetorno(EntityFacade dwfFacade, Collection<BigDecimal> notas,
         String mensagemPrincipal, int tipoServico) throws Exception {
      StringBuffer messageBuf = new StringBuffer();
      messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");
      messageBuf.append(mensagemPrincipal);
      messageBuf.append(
            "<table border=\"1\" border-style=\"solid\" style=\"width: 100%; font-family: verdana; font-size:12px; border-collapse: collapse\">");
      messageBuf.append("<tr>");
      messageBuf.append("\t<td align=\"right\"><b>").append("Nro. Nota").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Empresa").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Cliente").append("</b></td>");
      messageBuf.append("\t<td align=\"right\"><b>").append("Valor Nota").append("</b></td>");
      messageBuf.append("</tr>");
      if (tipoServico == 3) {
         // A finder can match zero rows, leaving the invoice out of the table, or several rows,
         // repeating the invoice key on each of them.
         for (BigDecimal nota : notas) {
            try {
               FinderWrapper finder = new FinderWrapper("CabecalhoNotaExcluida", "this.NUNOTA = ?",
                     new Object[] { nota });
               Collection<PersistentLocalEntity> notasVO = dwfFacade.findByDynamicFinder(finder);

               for (PersistentLocalEntity notasEntity : notasVO) {
                  DynamicVO notaVO = (DynamicVO) notasEntity.getValueObject();
                  messageBuf.append("<tr>");
                  messageBuf.append("\t<td align=\"right\">").append(nota.toString()).append("</td>");
                  messageBuf.append("\t<td align=\"left\">")
                        .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
                  messageBuf.append("\t<td align=\"left\">")
                        .append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.RAZAOSOCIAL"))).append("</td>");
                  messageBuf.append("\t<td align=\"right\">R$")
                        .append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
                  messageBuf.append("</tr>");
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } else if (tipoServico == 4) {
         for (BigDecimal nota : notas) {
            try {
               FinderWrapper finder = new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nota });
               Collection<PersistentLocalEntity> notasVO = dwfFacade.findByDynamicFinder(finder);

               for (PersistentLocalEntity notasEntity : notasVO) {
                  DynamicVO notaVO = (DynamicVO) notasEntity.getValueObject();
                  messageBuf.append("<tr>");
                  messageBuf.append("\t<td align=\"right\">").append(nota.toString()).append("</td>");
                  messageBuf.append("\t<td align=\"left\">")
                        .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
                  messageBuf.append("\t<td align=\"left\">")
                        .append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.RAZAOSOCIAL"))).append("</td>");
                  messageBuf.append("\t<td align=\"right\">R$")
                        .append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
                  messageBuf.append("</tr>");
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } else {
         // Unlike the two finder branches, this branch has no try block, so a failed lookup here
         // aborts the message for every recipient.
         for (BigDecimal nota : notas) {
            DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nota);
            messageBuf.append("<tr>");
            messageBuf.append("\t<td align=\"right\">").append(nota.toString()).append("</td>");
            messageBuf.append("\t<td align=\"left\">")
                  .append(StringUtils.getNullAsEmpty(notaVO.asString("Empresa.RAZAOSOCIAL"))).append("</td>");
            messageBuf.append("\t<td align=\"left\">")
                  .append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.RAZAOSOCIAL"))).append("</td>");
            messageBuf.append("\t<td align=\"right\">R$")
                  .append(StringUtils.formatNumeric("###,##0.00", notaVO.asBigDecimal("VLRNOTA"))).append("</td>");
            messageBuf.append("</tr>");
         }
      }

      messageBuf.append("</table><br/>");
      messageBuf.append(
            "<b>Mensagem gerada automaticamente pelo agendador de notas eletrônicas. Não responder.</b><br><br>");
      messageBuf.append("</body></html>");
      this.insereLogoMeldariaSePermitido(messageBuf);
      return messageBuf.toString();
   }

   /**
    * Builds a five-column table: internal key, invoice number, partner, negotiation date and a
    * readable NF-e status. Each invoice is read by primary key, and any failure propagates.
    */
   private String getMensagemEmailListaNotas(EntityFacade dwfFacade, Collection<BigDecimal> notas) throws Exception {
      StringBuffer messageBuf = new StringBuffer();
      messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");
      messageBuf.append("<b>Atenção! O agendador de notas eletrônicas processou as notas abaixo:</b><br/><br/>");
      messageBuf.append(
            "<table border=\"1\" border-style=\"solid\" style=\"width: 100%; font-family: verdana; font-size:12px; border-collapse: collapse\">");
      messageBuf.append("<tr>");
      messageBuf.append("\t<td align=\"right\"><b>").append("Nro. Único").append("</b></td>");
      messageBuf.append("\t<td align=\"right\"><b>").append("Nro. Nota").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Parceiro").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Dt. Neg.").append("</b></td>");
      messageBuf.append("\t<td align=\"left\"><b>").append("Status NF-e").append("</b></td>");
      messageBuf.append("</tr>");
      // Every branch below assigns this variable, so a label never carries over from the previous
      // invoice.
      String statusNFe = null;

      for (BigDecimal nota : notas) {
         DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nota);
         String status = notaVO.asString("STATUSNFE");
         // Maps single-letter STATUSNFE codes to labels. Any code not listed, including null, is
         // shown as "Não enviada".
         if ("D".equals(status)) {
            statusNFe = "DENEGADA";
         } else if ("E".equals(status)) {
            statusNFe = "Aguardando Autorização";
         } else if ("A".equals(status)) {
            statusNFe = "Aprovada";
         } else if ("V".equals(status)) {
            statusNFe = "Com erro de Validação";
         } else if ("P".equals(status)) {
            statusNFe = "Pendente de Retorno";
         } else if ("S".equals(status)) {
            statusNFe = "Enviada EPEC";
         } else if ("T".equals(status)) {
            statusNFe = "NF-e Terceiro";
         } else if ("M".equals(status)) {
            statusNFe = "Não é NF-e";
         } else if ("R".equals(status)) {
            statusNFe = "Aguardando Correção";
         } else if ("I".equals(status)) {
            statusNFe = "Enviada";
         } else {
            statusNFe = "Não enviada";
         }

         messageBuf.append("<tr>");
         messageBuf.append("\t<td align=\"right\">").append(nota.toString()).append("</td>");
         // NUMNOTA is the fiscal number printed on the invoice, distinct from the lookup key shown
         // in the first column.
         messageBuf.append("\t<td align=\"left\">").append(StringUtils.getNullAsEmpty(notaVO.asBigDecimal("NUMNOTA")))
               .append("</td>");
         messageBuf.append("\t<td align=\"left\">")
               .append(StringUtils.getNullAsEmpty(notaVO.asString("Parceiro.RAZAOSOCIAL"))).append("</td>");
         messageBuf.append("\t<td align=\"left\">").append(StringUtils.getNullAsEmpty(notaVO.asTimestamp("DTNEG")))
               .append("</td>");
         messageBuf.append("\t<td align=\"left\">").append(statusNFe).append("</td>");
         messageBuf.append("</tr>");
      }

      messageBuf.append("</table><br/>");
      messageBuf.append(
            "<b>Mensagem gerada automaticamente pelo agendador de notas eletrônicas. Não responder.</b><br><br>");
      messageBuf.append("</body></html>");
      this.insereLogoMeldariaSePermitido(messageBuf);
      return messageBuf.toString();
   }

   /**
    * The notas argument is not read, and callers pass null, so the body is always the same fixed
    * success text plus the optional footer.
    */
   private String getMensagemEmailNotasEnviadas(EntityFacade dwfFacade, Collection<BigDecimal> notas) throws Exception {
      StringBuffer messageBuf = new StringBuffer();
      messageBuf.append("<html><body style=\"font-family: verdana; font-size:12px;\">");
      messageBuf.append("<b>O agendador de notas eletrônicas foi executado com sucesso.</b><br/><br/>");
      messageBuf.append(
            "<b>Mensagem gerada automaticamente pelo agendador de notas eletrônicas. Não responder.</b><br><br>");
      messageBuf.append("</body></html>");
      this.insereLogoMeldariaSePermitido(messageBuf);
      return messageBuf.toString();
   }

   /**
    * Creates a queue row in the message-queue entity rather than sending anything. It starts from
    * the entity's default VO and sets the recipient, subject, HTML body and SMTP code, the status
    * "Pendente", and a limit of three send attempts.
    */
   private void criarEmailNaFila(EntityFacade dwfFacade, String destinatario, String assunto, String mensagem,
         BigDecimal codSMTP) throws Exception {
      DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
      filaVO.setProperty("EMAIL", destinatario);
      filaVO.setProperty("CODCON", BigDecimal.ZERO);
      filaVO.setProperty("CODMSG", null);
      filaVO.setProperty("STATUS", "Pendente");
      filaVO.setProperty("TIPOENVIO", "E");
      filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
      filaVO.setProperty("ASSUNTO", assunto);
      filaVO.setProperty("MIMETYPE", "text/html");
      // The body is stored as a char array, not a String, when set on the queue row.
      filaVO.setProperty("MENSAGEM", mensagem.toCharArray());
      filaVO.setProperty("TIPODOC", "E");
      filaVO.setProperty("CODSMTP", codSMTP);
      dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
   }

   /**
    * Appends the branding footer unless the parameter read here equals exactly "S". A null value
    * or any other value keeps the footer, and the footer always goes at the current end of the
    * buffer.
    */
   private void insereLogoMeldariaSePermitido(StringBuffer messageBuf) {
      boolean removerLogo = false;
      MGECoreParameter coreParam = new MGECoreParameter();
      Object param = coreParam.getParameter("REMOVLOGOSNKNFE", 4, 0);
      String strParamRemoverLogo = (String) param;
      if (strParamRemoverLogo != null && "S".equals(strParamRemoverLogo)) {
         removerLogo = true;
      }

      if (!removerLogo) {
         messageBuf.append(
               "<HR WIDTH=100% style=\"border:1px solid #228B22;\"><img src= \"http://aplicacoes.empresa.example/imagens/logo_empresa.jpg\"><br>");
         messageBuf.append(
               "<i>Powered by Empresa Exemplo Sistemas. -</i> <a href=\"http://www.empresa.example\">www.empresa.example</a><br>");
         messageBuf.append("<HR WIDTH=100% style=\"border:1px solid #228B22;\">");
      }

   }
}
