-- The company's electronic notes that still wait on SEFAZ, with the days run since negotiation:
-- NF-e (model 55) awaiting authorization (E), pending return (P) or sent in contingency (S).
-- Block MOD55 adds the CT-e (model 57) and block MOD67 the CT-e OS (model 67) awaiting
-- authorization (E) or in contingency (S). The callers append further AND conditions.
SELECT CAB.NUNOTA,
       CAB.STATUSNFE,
       CAB.STATUSCTE,
       CAST((DBDATE() - CAB.DTNEG) AS INT) AS DIASCORRIDOS
  FROM TGFCAB CAB
       INNER JOIN TGFTOP TPO ON (TPO.CODTIPOPER = CAB.CODTIPOPER AND TPO.DHALTER = CAB.DHTIPOPER)
 WHERE CAB.CODEMP = :CODEMP
   AND ((TPO.CODMODDOC = 55 AND CAB.STATUSNFE IN ('E', 'P', 'S'))
        /*MOD55 OR (TPO.CODMODDOC = 57 AND CAB.STATUSCTE IN ('E', 'S')) */
        /*MOD67 OR (TPO.CODMODDOC = 67 AND CAB.STATUSCTE IN ('E', 'S')) */)
