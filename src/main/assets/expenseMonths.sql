select name, cast(substr(name, 6, 2) as integer) as month, substr(name, 1, 4) as year
from (
 select strftime('%Y-%m', dateTime, 'localtime') as name
 from {prefix}ExpenseRecord
)
where name is not null
group by name
order by name
