package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {
    private class Fatia implements Comparable<Fatia> {
        BigDecimal cor;
        BigDecimal dias;
        BigDecimal superiorA;
        String tipo;

        public int compareTo(Fatia o) {
            if (dias != null) {
                if (o.dias != null) return o.dias.compareTo(dias);
                else return 1;
            } else return -1;
        }
    }

    private class Financeiro {
        BigDecimal nuFin;
        BigDecimal vlrDesdob;
        Timestamp dtVenc;
        Timestamp dhBaixa;
    }

    private BigDecimal getRecDesp(BigDecimal recDesp, BigDecimal codUsuLogado) throws Exception {
        UsuarioUtil.AcessosCadastroUsuario acesso = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado, EntityFacadeFactory.getDWFFacade());

        if (recDesp == null) {
            if (acesso.exibirDespesas() && acesso.exibirReceitas()) return null;
            else if (acesso.exibirDespesas()) return BigDecimal.ONE.negate();
            else if (acesso.exibirReceitas()) return BigDecimal.ONE;
        } else {
            if (recDesp.intValue() == 1) {
                if (!acesso.exibirReceitas()) return BigDecimal.ONE.negate();
            } else {
                if (!acesso.exibirDespesas()) return BigDecimal.ONE;
            }
        }
        return recDesp;
    }

    /**
     * Preenche valores nulos de acordo com os períodos e insere os valores baixados
     */
    private Map<String, Element> preencheValoresNulos(String agrupamento, Calendar calCurrent, Calendar calFinal, Map<String, Element> resultBaixados) {
        String strData = null;
        SimpleDateFormat sdfMMMyy = new SimpleDateFormat("MMM/yy");
        SimpleDateFormat sdfddMMyy = new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat sdfyyyy = new SimpleDateFormat("yyyy");
        Map<String, Element> result = new LinkedHashMap<String, Element>();

        while (calCurrent.getTime().compareTo(calFinal.getTime()) <= 0) {
            if ("M".equals(agrupamento)) {
                strData = sdfMMMyy.format(calCurrent.getTime());
            } else if ("Q".equals(agrupamento)) {
                if (calCurrent.get(Calendar.DAY_OF_MONTH) <= 15) strData = "1ª Q. " + sdfMMMyy.format(calCurrent.getTime());
                else strData = "2ª Q. " + sdfMMMyy.format(calCurrent.getTime());
            } else if ("S".equals(agrupamento)) {
                strData = calCurrent.get(Calendar.WEEK_OF_YEAR) + "ª Sem " + sdfyyyy.format(calCurrent.getTime());
            } else if ("D".equals(agrupamento)) {
                strData = sdfddMMyy.format(calCurrent.getTime());
            }

            Element financElem = new Element("financeiros");
            financElem.setAttribute("value", BigDecimal.ZERO.toString());
            financElem.setAttribute("strData", strData);

            result.put(strData, financElem);

            calCurrent.add(Calendar.DAY_OF_MONTH, 1);
        }

        Iterator<Map.Entry<String, Element>> ite = resultBaixados.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Element> entry = ite.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Monta as informações nas tags <fatias></fatias> e <infoFinanceiros></infoFinanceiros>
     */
    private void builPendentes(Element bodyElement, List<Fatia> fatiasAVencer, Map<Fatia, Collection<Financeiro>> financeirosAVencerPorFatia,
                               List<Fatia> fatiasVencidos, Map<Fatia, Collection<Financeiro>> financeirosVencidosPorFatia, Collection<Financeiro> financeirosHoje,
                               String tipoGrafico, boolean ehGraficoBarras, Fatia fatiaHoje, BigDecimal corFatiaAVencer, BigDecimal corFatiaVencidos) throws Exception {
        for (Fatia fatiaAVencer: fatiasAVencer) {
            if (!financeirosAVencerPorFatia.containsKey(fatiaAVencer)) financeirosAVencerPorFatia.put(fatiaAVencer, new ArrayList<Financeiro>());
        }

        for (Fatia fatiaVencidos: fatiasVencidos) {
            if (!financeirosVencidosPorFatia.containsKey(fatiaVencidos)) financeirosVencidosPorFatia.put(fatiaVencidos, new ArrayList<Financeiro>());
        }

        Collection<Financeiro> financeirosVencidos = new ArrayList<Financeiro>();
        Collection<Financeiro> financeirosAVencer = new ArrayList<Financeiro>();
        Element fatiasElem = new Element("fatias");

        /**
         * Exibe a fatia de hoje quando houver pelo menos um financeiro a vencer hoje
         */
        boolean existeFatiaHoje = (financeirosHoje != null && financeirosHoje.size() > 0);
        fatiasElem.setAttribute("existeFatiaDeHoje", String.valueOf(existeFatiaHoje));

        if (ehGraficoBarras) {
            financeirosVencidosPorFatia = ((TreeMap<Fatia, Collection<Financeiro>>) financeirosVencidosPorFatia).descendingMap();
            financeirosAVencerPorFatia = ((TreeMap<Fatia, Collection<Financeiro>>) financeirosAVencerPorFatia).descendingMap();
        } else {
            /*INICIO FATIA DE HOJE*/
            if (existeFatiaHoje) {
                fatiasElem.addContent(buildFatia(fatiaHoje, financeirosHoje, 1.0));
                financeirosAVencer.addAll(financeirosHoje);
            }
            /*FIM FATIA DE HOJE*/
        }

        /*INICIO FATIAS VENCIDOS*/

        double percentAlphaFatiasVencidos = 1.0 / financeirosVencidosPorFatia.size();
        double currentAlphaFatiaVencidos = ehGraficoBarras ? percentAlphaFatiasVencidos : 1.0;

        for (Map.Entry<Fatia, Collection<Financeiro>> entry: financeirosVencidosPorFatia.entrySet()) {
            Fatia fatia =  entry.getKey();
            Collection<Financeiro> financeiros = entry.getValue();
            financeirosVencidos.addAll(financeiros);
            fatiasElem.addContent(buildFatia(fatia, financeiros, currentAlphaFatiaVencidos));
            if (ehGraficoBarras) {
                currentAlphaFatiaVencidos += percentAlphaFatiasVencidos;
            } else {
                currentAlphaFatiaVencidos -= percentAlphaFatiasVencidos;
            }
        }

        /*FIM FATIAS VENCIDOS*/

        /*INICIO FATIA DE HOJE*/
        if (existeFatiaHoje && ehGraficoBarras) {
            fatiasElem.addContent(buildFatia(fatiaHoje, financeirosHoje, 1.0));
            financeirosAVencer.addAll(financeirosHoje);
        }
        /*FIM FATIA DE HOJE*/

        /*INICIO FATIAS A VENCER*/
        double percentAlphaFatiasAVencer = 1.0 / financeirosAVencerPorFatia.size();
        double currentAlphaFatiaAVencer = ehGraficoBarras ? 1.0 : percentAlphaFatiasAVencer;

        for (Map.Entry<Fatia, Collection<Financeiro>> entry: financeirosAVencerPorFatia.entrySet()) {
            Fatia fatia =  entry.getKey();
            Collection<Financeiro> financeiros = entry.getValue();
            financeirosAVencer.addAll(financeiros);
            fatiasElem.addContent(buildFatia(fatia, financeiros, currentAlphaFatiaAVencer));
            if (ehGraficoBarras) {
                currentAlphaFatiaAVencer -= percentAlphaFatiasAVencer;
            } else {
                currentAlphaFatiaAVencer += percentAlphaFatiasAVencer;
            }
        }
        /*FIM FATIAS A VENCER*/

        bodyElement.addContent(fatiasElem);

        Element infoFinanceirosElem = new Element("infoFinanceiros");
        infoFinanceirosElem.addContent(buildInfoFinanceiros(financeirosAVencer, "financeirosAVencer", corFatiaAVencer));
        infoFinanceirosElem.addContent(buildInfoFinanceiros(financeirosVencidos, "financeirosVencidos", corFatiaVencidos));
        bodyElement.addContent(infoFinanceirosElem);
    }

    private void builBaixados(Element bodyElement, Map<String, Element> resultBaixados, Map<String, Collection<Financeiro>> financeirosPorPeriodo) {
        Element baixadosElem = new Element("baixados");
        Element financeirosAtrasados = new Element("financeirosAtrasados");
        Element totalFinanceiros = new Element("totalFinanceiros");
        BigDecimal vlrTotal = BigDecimal.ZERO;
        BigDecimal vlrAtrasados = BigDecimal.ZERO;

        Iterator<Map.Entry<String, Element>> ite = resultBaixados.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, Element> entry = ite.next();
            Element baixadoElem = entry.getValue();
            String strPeriodo = entry.getKey();
            Collection<Financeiro> financeiros = financeirosPorPeriodo.get(strPeriodo);
            if (financeiros != null && !financeiros.isEmpty()) {
                for (Financeiro fin: financeiros) {
                    Element financeiroElem = new Element("financeiro");
                    financeiroElem.setAttribute("nuFin", fin.nuFin.toString());
                    financeiroElem.setAttribute("vlrDesdob", fin.vlrDesdob.toString());

                    vlrTotal = vlrTotal.add(fin.vlrDesdob);

                    if (TimeUtils.compareOnlyDates(fin.dhBaixa, fin.dtVenc) > 0) {
                        vlrAtrasados = vlrAtrasados.add(fin.vlrDesdob);
                        financeirosAtrasados.addContent((Element) financeiroElem.clone());
                    }
                    totalFinanceiros.addContent((Element) financeiroElem.clone());
                    baixadoElem.addContent(financeiroElem);
                }
            }
            baixadosElem.addContent(baixadoElem);
        }
        bodyElement.addContent(baixadosElem);
        financeirosAtrasados.setAttribute("valorAtraso", vlrAtrasados.toString());
        bodyElement.addContent(financeirosAtrasados);
        totalFinanceiros.setAttribute("vlrTotal", vlrTotal.toString());
        bodyElement.addContent(totalFinanceiros);
    }

    public void getFinanceiros(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Collection<Element> nuFinsElem = criterio.getChildren();
            if (nuFinsElem.size() > 0) {
                Element financeiros = new Element("financeiros");
                SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
                List finVOs = new ArrayList();
                for (Element nuFinElem: nuFinsElem) {
                    BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(nuFinElem, "nuFin");
                    finVOs.add(dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin}));
                }

                Collections.sort(finVOs, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Timestamp t1 = ((DynamicVO) o1).asTimestamp("DTVENC");
                        Timestamp t2 = ((DynamicVO) o2).asTimestamp("DTVENC");

                        if (t1 == null) {
                            if (t2 == null) {
                                return 0;
                            } else {
                                return -1;
                            }
                        } else {
                            if (t2 == null) {
                                return 1;
                            }
                            return t1.compareTo(t2);
                        }
                    }
                });

                Iterator ite = finVOs.iterator();
                while (ite.hasNext()) {
                    Element financeiro = new Element("financeiro");
                    DynamicVO financeiroVO = (DynamicVO) ite.next();
                    XMLUtils.addContentElement(financeiro, "NUFIN", financeiroVO.getProperty("NUFIN"));
                    XMLUtils.addContentElement(financeiro, "DTNEG", dtFormat.format(financeiroVO.getProperty("DTNEG")));
                    Timestamp dtVenc = (Timestamp)financeiroVO.getProperty("DTVENC");
                    if(dtVenc != null) {
                        XMLUtils.addContentElement(financeiro, "DTVENC", dtFormat.format(dtVenc));
                    }
                    Timestamp dhBaixa = (Timestamp)financeiroVO.getProperty("DHBAIXA");
                    if(dhBaixa != null) {
                        XMLUtils.addContentElement(financeiro, "DHBAIXA", dtFormat.format(dhBaixa));
                    }
                    XMLUtils.addContentElement(financeiro, "VLRDESDOB", financeiroVO.getProperty("VLRDESDOB"));

                    DynamicVO tipoOperacaoVO = (DynamicVO) financeiroVO.getProperty("TipoOperacao");
                    if (tipoOperacaoVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODTIPOOPER", tipoOperacaoVO.getProperty("CODTIPOPER"));
                        XMLUtils.addContentElement(financeiro, "DESCROPER", tipoOperacaoVO.getProperty("DESCROPER"));
                    }

                    DynamicVO empresaVO = (DynamicVO) financeiroVO.getProperty("Empresa");
                    if (empresaVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODEMP", empresaVO.getProperty("CODEMP"));
                        XMLUtils.addContentElement(financeiro, "NOMEEMP", empresaVO.getProperty("NOMEFANTASIA"));
                    }

                    DynamicVO tipoTituloVO = (DynamicVO) financeiroVO.getProperty("TipoTitulo");
                    if (tipoTituloVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODTIPTIT", tipoTituloVO.getProperty("CODTIPTIT"));
                        XMLUtils.addContentElement(financeiro, "DESCRTIPTIT", tipoTituloVO.getProperty("DESCRTIPTIT"));
                    }

                    DynamicVO naturezaVO = (DynamicVO) financeiroVO.getProperty("Natureza");
                    if (naturezaVO != null) {
                        XMLUtils.addContentElement(financeiro, "CODNAT", naturezaVO.getProperty("CODNAT"));
                        XMLUtils.addContentElement(financeiro, "DESCRNAT", naturezaVO.getProperty("DESCRNAT"));
                    }

                    financeiros.addContent(financeiro);
                }
                ctx.getBodyElement().addContent(financeiros);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void getFinanceirosNivel(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            String strTipoNivel = XMLUtils.getAttributeAsString(params, "nivel");
            boolean ehBaixados = "B".equals(XMLUtils.getAttributeAsString(params, "pendenteBaixado"));
            Collection<Element> financeiros = params.getChildren("financeiro");
            List<DynamicVO> finVOs = new ArrayList<>();
            for (Element finaceiro: financeiros) {
                BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(finaceiro, "nuFin");
                finVOs.add((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin}));
            }

            Map<BigDecimal, Collection<Element>> mapFinanceiros = new HashMap<BigDecimal, Collection<Element>>();
            Element niveis = new Element("niveis");
            for (DynamicVO finVO: finVOs) {
                Element financeiroElem = new Element("financeiro");
                Element nivel = new Element("nivel");
                financeiroElem.setAttribute("nuFin", finVO.asBigDecimal("NUFIN").toString());
                if (ehBaixados) {
                    financeiroElem.setAttribute("vlrDesdob", finVO.asBigDecimalOrZero("VLRBAIXA").toString());
                } else {
                    financeiroElem.setAttribute("vlrDesdob", finVO.asBigDecimalOrZero("VLRDESDOB").toString());
                }
                BigDecimal codigo = null;
                String label = null;
                if ("N".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODNAT");
                    if (codigo != null) label = finVO.asString("Natureza.DESCRNAT");
                } else if ("C".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODCENCUS");
                    if (codigo != null) label = finVO.asString("CentroResultado.DESCRCENCUS");
                } else if ("T".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODTIPOPER");
                    if (codigo != null) label = finVO.asString("TipoOperacao.DESCROPER");
                } else if ("E".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODEMP");
                    if (codigo != null) label = finVO.asString("Empresa.NOMEFANTASIA");
                } else if ("P".equals(strTipoNivel)) {
                    codigo = finVO.asBigDecimal("CODPARC");
                    if (codigo != null) label = finVO.asString("Parceiro.NOMEPARC");
                }

                nivel.setAttribute("codigo", codigo == null?"":codigo.toString());
                nivel.setAttribute("label", label == null?"":label);
                if (mapFinanceiros.containsKey(codigo)) {
                    Collection<Element> financeirosElem = mapFinanceiros.get(codigo);
                    financeirosElem.add(financeiroElem);
                } else {
                    niveis.addContent(nivel);
                    Collection<Element> financeirosElem = new ArrayList();
                    financeirosElem.add(financeiroElem);
                    mapFinanceiros.put(codigo, financeirosElem);
                }
            }

            Iterator ite = niveis.getChildren().iterator();
            while (ite.hasNext()) {
                Element nivel = (Element) ite.next();
                BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal(nivel, "codigo");
                if (mapFinanceiros.containsKey(codigo)) {
                    for (Element finElement: mapFinanceiros.get(codigo)) {
                        nivel.addContent(finElement);
                        nivel.setAttribute("value", BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(nivel, "value"))
                                .add(XMLUtils.getAttributeAsBigDecimal(finElement, "vlrDesdob")).toString());
                    }
                }
            }
            ctx.getBodyElement().addContent(niveis);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    private static Timestamp getFirstDayOfWeek(Timestamp data) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(data.getTime());

        while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
                break;
            }
        }
        return new Timestamp(cal.getTimeInMillis());
    }

    private static Timestamp getLastDayOfWeek(Timestamp data) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(data.getTime());

        while(cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            if (cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                break;
            }
        }
        return new Timestamp(cal.getTimeInMillis());
    }
}
