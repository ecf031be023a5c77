select kind, id
from (
 select 'Position' as kind, id, uploadDatetime
 from {prefix}PositionLog
 where uploadDatetime < datetime('now', '-{days} days')
 union all
 select 'Expense', id, uploadDatetime
 from {prefix}ExpenseLog
 where uploadDatetime < datetime('now', '-{days} days')
)
order by uploadDatetime, kind, id
limit {limit}
